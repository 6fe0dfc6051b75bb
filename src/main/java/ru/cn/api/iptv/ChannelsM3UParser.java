/*
 * Turns extended M3U playlist text into MediaLocation objects. parse splits the text into lines,
 * checks the header and remembers the latest text of each of three recognised info tags. Each
 * non-comment line is handed to parseLocation as a URL together with those tags, and the tags are
 * then cleared so they apply to one entry only. The group title lives in a static field that
 * carries over to all later entries until another group-title appears, so parse is synchronized
 * and resets that field at the start.
 */
package ru.cn.api.iptv;

import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.cn.api.BaseAPI;

public class ChannelsM3UParser {
	private static String groupTitle;

	/**
	 * The code is 1002 for empty input, 1003 for an entry with an unusable URL and 1004 for a
	 * missing header. The line is an index into the split line array, where the header is 0 and
	 * blank lines are already dropped.
	 */
	public static final class M3UParserException extends BaseAPI.ParseException {
		public final int code;
		public final int line;

		M3UParserException(String msg, int code, int line) {
			super(msg);
			this.code = code;
			this.line = line;
		}
	}

	/**
	 * When ignoredExceptions is non-null, entries whose URL is unusable (code 1003) are collected
	 * there and skipped; when it is null, the first such entry aborts the parse. Other M3U errors
	 * always propagate, and a playlist with no usable entry throws.
	 */
	public static synchronized List<MediaLocation> parse(String content, List<Exception> ignoredExceptions) throws BaseAPI.ParseException {
		List<MediaLocation> locations = new ArrayList<>();

		groupTitle = null;

		content = content.trim();

		if (content.length() == 0) {
			throw new M3UParserException("Empty file", 1002, 0);
		}

		// Each run of CR and LF counts as a single separator, so blank lines and Windows line
		// endings produce no empty elements.
		String[] lines = content.split("[\\r\\n]+");

		if (lines[0].startsWith("\ufeff")) {
			lines[0] = lines[0].substring(1); // Remove BOM
		}

		if (!lines[0].trim().startsWith("#EXTM3U")) {
			throw new M3UParserException("Missing EXTM3U tag", 1004, 0);
		}

		Map<String, String> infoTags = new HashMap<>();

		for (int i = 1; i < lines.length; i++) {
			String line = lines[i].trim();

			if (line.length() <= 0) {
				continue;
			}

			if (line.startsWith("#")) {
				if (line.startsWith("#EXTINF:")) {
					// If a tag is repeated before one URL, only its last occurrence is kept.
					infoTags.put("#EXTINF:", line.substring("#EXTINF:".length()).trim());
				} else if (line.startsWith("#EXT-DORVOLIO-CHANNEL-INF:")) {
					infoTags.put("#EXT-DORVOLIO-CHANNEL-INF:", line.substring("#EXT-DORVOLIO-CHANNEL-INF:".length()).trim());
				} else if (line.startsWith("#EXT-DORVOLIO-STREAM-INF:")) {
					infoTags.put("#EXT-DORVOLIO-STREAM-INF:", line.substring("#EXT-DORVOLIO-STREAM-INF:".length()).trim());
				}
				continue;
			}

			try {
				MediaLocation location = parseLocation(infoTags, line, i);
				if (location != null) {
					locations.add(location);
				}
			} catch (M3UParserException e) {
				if (ignoredExceptions != null && e.code == 1003) {
					ignoredExceptions.add(e);
				} else {
					throw e;
				}
			}

			// The tags are also cleared after a rejected URL, so they never reach the next entry.
			infoTags.clear();
		}

		if (locations.size() == 0) {
			throw new BaseAPI.ParseException("Invalid");
		}

		return locations;
	}

	private static Pair<String, String> parseKeyValue(String line) {
		String[] parts = line.trim().split("=");

		// Tokens with no "=" or more than one give null and are skipped. For example, "a=b=c"
		// splits into three parts, and "key=" splits into one because trailing empty parts are
		// dropped.
		return parts.length == 2 ? new Pair<>(parts[0].trim(), parts[1].trim()) : null;
	}

	private static MediaLocation parseLocation(Map<String, String> infoTags, String location, int lineIndex) throws M3UParserException {
		Uri uri = Uri.parse(location);

		if (uri == null || !uri.isAbsolute()) {
			throw new M3UParserException("Invalid URL", 1003, lineIndex);
		}

		MediaLocation mediaLocation = new MediaLocation(location);

		//  #EXTINF:key=value key=value ... group-title=title,title
		String extinf = infoTags.get("#EXTINF:");
		if (extinf != null) {
			// Attributes come before the first comma and the title after it. For example, "-1
			// group-title=News,First" gives the tokens "-1", skipped for lacking "=", and
			// "group-title=News", and the title "First". Without a comma, neither the title nor
			// the group is read.
			int idx = extinf.indexOf(',');
			if (idx != -1) {
				Pair<String, String> param;
				String[] keyValues = extinf.substring(0, idx).split(" ");
				for (int i = 0; i < keyValues.length; i++) {
					param = parseKeyValue(keyValues[i]);
					if (param != null) {
						if (param.first.equals("group-title")) {
							groupTitle = param.second;
						}
					}
				}

				mediaLocation.title = extinf.substring(idx + 1).trim();
			}
		}

		// #EXT-DORVOLIO-CHANNEL-INF:channel-id=id age-restriction=val recordable=val territory-id=id
		String channelInf = infoTags.get("#EXT-DORVOLIO-CHANNEL-INF:");
		if (channelInf != null) {
			Pair<String, String> param;
			String[] keyValues = channelInf.split(" ");
			for (int i = 0; i < keyValues.length; i++) {
				param = parseKeyValue(keyValues[i]);
				if (param != null) {
					if (param.first.equals("channel-id")) {
						// A malformed number throws NumberFormatException. It is not an
						// M3UParserException, so it escapes parse even when ignoredExceptions is
						// given.
						mediaLocation.channelId = Long.parseLong(param.second);
					} else if (param.first.equals("recordable")) {
						mediaLocation.hasRecords = Boolean.parseBoolean(param.second);
					} else if (param.first.equals("territory-id")) {
						mediaLocation.territoryId = Long.parseLong(param.second);
					} else if (param.first.equals("age-restriction")) {
						// age-restriction is not used
					}
				}
			}
		}

		//  #EXT-DORVOLIO-STREAM-INF:resolution=widthxheight has-timeshift=val aspect-ratio=w:h crop=x:y access=val allowed-till=val ad-targeting=val
		String streamInf = infoTags.get("#EXT-DORVOLIO-STREAM-INF:");
		if (streamInf != null) {
			Pair<String, String> param;
			String[] keyValues = streamInf.split(" ");
			for (int i = 0; i < keyValues.length; i++) {
				param = parseKeyValue(keyValues[i]);
				if (param != null) {
					if (param.first.equals("has-timeshift")) {
						mediaLocation.hasTimeshift = Boolean.parseBoolean(param.second);
					} else if (param.first.equals("aspect-ratio")) {
						String[] values = param.second.split(":");
						if (values.length == 2) {
							try {
								float aspectW = Float.parseFloat(values[0]);
								float aspectH = Float.parseFloat(values[1]);
								mediaLocation.aspectW = aspectW;
								mediaLocation.aspectH = aspectH;
							} catch (Exception ex) {
								// ignore
							}
						}
					} else if (param.first.equals("resolution")) {
						// resolution is not used
					} else if (param.first.equals("crop")) {
						String[] values = param.second.split(":");
						if (values.length == 2) {
							// Parts that are missing or unparsable stay 100. Zero or anything
							// above 100 becomes 100, and anything below 50 becomes 50, so both
							// values end in 50..100; for example, "0:30" gives 100:50.
							int x = 100, y = 100;
							try {
								x = Integer.parseInt(values[0]);
							} catch (Exception ignored) {/* ignore */}
							try {
								y = Integer.parseInt(values[1]);
							} catch (Exception ignored) {/* ignore */}
							if (x > 100 || x == 0) {
								x = 100;
							}
							if (y > 100 || y == 0) {
								y = 100;
							}
							if (x < 50) {
								x = 50;
							}
							if (y < 50) {
								y = 50;
							}

							mediaLocation.cropX = x;
							mediaLocation.cropY = y;
						}
					} else if (param.first.equals("access")) {
						try {
							// valueOf is case-sensitive; an unknown name leaves the default,
							// allowed.
							mediaLocation.mAccess = MediaLocation.Access.valueOf(param.second);
						} catch (IllegalArgumentException ignored) {
							/* ignore */
						}
					} else if (param.first.equals("allowed-till")) {
						mediaLocation.allowedTill = Integer.parseInt(param.second);
					} else if (param.first.equals("ad-targeting")) {
						mediaLocation.adTargeting = Boolean.parseBoolean(param.second);
					}
				}
			}
		}

		// Because groupTitle is static, a group named by an earlier entry is also applied here.
		if (groupTitle != null) {
			mediaLocation.groupTitle = groupTitle;
		}

		return mediaLocation;
	}
}
