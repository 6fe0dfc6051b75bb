/*
 * Parses one VAST XML document while constructing. It walks VAST, Ad, InLine or Wrapper,
 * Creatives, Creative and Linear down to media files, tracking events and click URLs, and keeps
 * the results in fields read through the getters. Each read method must start on its element's
 * start tag and ends on that element's end tag, so the calling loop's next() moves on to the
 * following sibling. Most readers pass unknown children to skip. URL text goes through readURL and
 * is resolved against baseUri.
 */
package ru.cn.ad.video.VAST;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.cn.ad.video.util.UriUtil;
import ru.cn.utils.Utils;

public class VastParser {
	private final String baseUri;
	/**
	 * True once a Wrapper element is parsed, or when the constructor gets no reader.
	 */
	private volatile boolean hasWrapper;
	private String vastVersion;
	private String vastAdTagUri;
	/**
	 * Text of an Error element directly under VAST, while errorUri comes from InLine or Wrapper.
	 * Neither goes through readURL, so neither is resolved against baseUri.
	 */
	private String vastErrorUri;
	private String adTitle;
	private String adSystem;
	private String bannerId;
	private String duration;
	private String clickThroughUrl;
	private String creativeId;
	private String errorUri;
	/**
	 * Stays null until the first MediaFile is read, so getMediaFiles returns null for a document
	 * without any.
	 */
	private List<MediaFile> mediaFiles;
	private SkipOffset skipOffset;
	private List<String> clickTrackingUrlList = new ArrayList<String>();
	private List<String> impressionTrackerUrlList = new ArrayList<String>();
	/**
	 * Tracking URLs keyed by the event attribute. A repeated event appends to one list, and a
	 * Tracking element without an event is stored under the null key, which HashMap allows.
	 */
	private Map<String, List<String>> eventTrackingMap = new HashMap<String, List<String>>();

	private void addMediaFile(MediaFile mediaFile) {
		if (mediaFiles == null) {
			mediaFiles = new ArrayList<MediaFile>();
		}

		mediaFiles.add(mediaFile);
	}

	/**
	 * Called on the VASTAdTagURI start tag; readURL leaves the parser on its end tag, which the
	 * second require checks.
	 */
	private void getWrappedVast(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "VASTAdTagURI");
		vastAdTagUri = readURL(parser);
		parser.require(XmlPullParser.END_TAG, null, "VASTAdTagURI");
	}

	/**
	 * Accepts versions that Utils.versionCompare ranks from 2.0 to 3.0 inclusive. A missing
	 * version attribute fails, and readVAST reports that with code 102.
	 */
	private boolean isSupportedVersion(String version) {
		return version != null
				&& Utils.versionCompare(version, "2.0") >= 0
				&& Utils.versionCompare(version, "3.0") <= 0;
	}

	private void readAd(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "Ad");
		// An Ad without an id leaves bannerId as any earlier Ad set it.
		if (parser.getName().equals("Ad") && parser.getAttributeValue(null, "id") != null) {
			bannerId = parser.getAttributeValue(null, "id");
		}

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("InLine")) {
				Log.i("VASTXmlParser", "VAST file contains inline ad information.");
				readInLine(parser);
			} else if (name.equals("Wrapper")) {
				Log.i("VASTXmlParser", "VAST file contains wrapped ad information.");
				hasWrapper = true;
				readWrapper(parser);
			}
		}

	}

	private void readCreative(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "Creative");

		if (parser.getName().equals("Creative")) {
			creativeId = parser.getAttributeValue(null, "id");
		}

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			// skipoffset must be read while the parser is still on the Linear start tag, because
			// readLinear moves past it. An unparseable value sets skipOffset to null, replacing
			// any earlier one.
			if (name != null && name.equals("Linear")) {
				String str = parser.getAttributeValue(null, "skipoffset");
				if (str != null) this.skipOffset = SkipOffset.parseString(str);
				readLinear(parser);
			} else {
				skip(parser);
			}
		}

	}

	private void readCreatives(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "Creatives");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name != null && name.equals("Creative")) {
				readCreative(parser);
			} else {
				skip(parser);
			}
		}
	}

	private void readExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "Extension");

		// Only an Extension whose type is AdTitle is read, as plain trimmed text, and all others
		// are skipped. Either path ends on the Extension end tag that the final require checks.
		if (parser.getAttributeValue(null, "type") != null) {
			if (parser.getAttributeValue(null, "type").equals("AdTitle")) {
				adTitle = readText(parser);
			} else {
				skip(parser);
			}
		} else {
			skip(parser);
		}

		parser.require(XmlPullParser.END_TAG, null, "Extension");
	}

	private void readExtensions(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "Extensions");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name != null && name.equals("Extension")) {
				readExtension(parser);
			} else {
				skip(parser);
			}
		}
	}

	private void readInLine(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "InLine");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("Impression")) {
				parser.require(XmlPullParser.START_TAG, null, "Impression");
				impressionTrackerUrlList.add(readURL(parser));
				parser.require(XmlPullParser.END_TAG, null, "Impression");
			} else if (name.equals("Creatives")) {
				readCreatives(parser);
			} else if (name.equals("AdSystem")) {
				parser.require(XmlPullParser.START_TAG, null, "AdSystem");
				adSystem = readText(parser);
				parser.require(XmlPullParser.END_TAG, null, "AdSystem");
			} else if (name.equals("Extensions")) {
				readExtensions(parser);
			} else if (name.equals("Error")) {
				parser.require(XmlPullParser.START_TAG, null, "Error");
				errorUri = readText(parser);
				parser.require(XmlPullParser.END_TAG, null, "Error");
			} else {
				skip(parser);
			}
		}

	}

	private void readLinear(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "Linear");

		while (parser.next() != XmlPullParser.END_TAG) {
			String name = parser.getName();
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			if (name != null && name.equals("Duration")) {
				parser.require(XmlPullParser.START_TAG, null, "Duration");
				duration = readText(parser);
				parser.require(XmlPullParser.END_TAG, null, "Duration");
			} else if (name != null && name.equals("TrackingEvents")) {
				readTrackingEvents(parser);
			} else if (name != null && name.equals("MediaFiles")) {
				readMediaFiles(parser);
			} else if (name != null && name.equals("VideoClicks")) {
				readVideoClicks(parser);
			} else {
				skip(parser);
			}
		}

	}

	private void readMediaFiles(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "MediaFiles");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name != null && name.equals("MediaFile")) {
				parser.require(XmlPullParser.START_TAG, null, "MediaFile");

				MediaFile mediaFile = new MediaFile();
				// Missing or empty width and height keep the -1 default. A non-numeric value makes
				// Integer.parseInt throw, which the constructor wraps with code 100.
				String widthAttr = parser.getAttributeValue(null, "width");
				if (widthAttr != null && widthAttr.length() > 0)
					mediaFile.width = Integer.parseInt(widthAttr);

				String heightAttr = parser.getAttributeValue(null, "height");
				if (heightAttr != null && heightAttr.length() > 0)
					mediaFile.height = Integer.parseInt(heightAttr);

				String typeAttr = parser.getAttributeValue(null, "type");
				// The type stays null when absent, and MediaPredicate then rejects the file.
				if (typeAttr != null && typeAttr.length() > 0)
					mediaFile.type = typeAttr;

				// Consumes the element text and stops on the MediaFile end tag, which is then
				// required.
				mediaFile.mediaFileUrl = readURL(parser);
				addMediaFile(mediaFile);

				parser.require(XmlPullParser.END_TAG, null, "MediaFile");
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Returns the trimmed text of the current element and leaves the parser on its end tag, so "
	 * 00:00:15 " becomes "00:00:15". CDATA is reported by next() as TEXT and is included. For an
	 * empty element next() lands straight on the end tag, so "" is returned and callers' end-tag
	 * checks still pass.
	 */
	private String readText(XmlPullParser parser)
			throws IOException, XmlPullParserException {

		String result = "";

		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			// Moves to the next tag, normally this element's end tag, skipping whitespace.
			parser.nextTag();
		} else {
			Log.w("VASTXmlParser", "No text: " + parser.getName());
		}

		return result.trim();
	}

	private void readTrackingEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "TrackingEvents");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name != null && name.equals("Tracking")) {
				String event = parser.getAttributeValue(null, "event");
				parser.require(XmlPullParser.START_TAG, null, "Tracking");

				List<String> trackingEventUrlList = this.eventTrackingMap.get(event);
				if (trackingEventUrlList == null) {
					trackingEventUrlList = new ArrayList<String>();
					this.eventTrackingMap.put(event, trackingEventUrlList);
				}

				trackingEventUrlList.add(readURL(parser));

				parser.require(XmlPullParser.END_TAG, null, "Tracking");
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Trims the element text, then has UriUtil.resolve combine it with baseUri.
	 */
	private String readURL(XmlPullParser parser) throws IOException, XmlPullParserException {
		String uri = readText(parser);
		return UriUtil.resolve(baseUri, uri);
	}

	private void readVAST(Reader reader) throws XmlPullParserException, IOException, VASTParseException {
		XmlPullParser parser = Xml.newPullParser();

		// With namespace processing off, tag names are matched exactly as written, prefixes
		// included.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(reader);
		// Skips leading whitespace to the root element; a root other than VAST fails the require
		// below.
		parser.nextTag();

		parser.require(XmlPullParser.START_TAG, null, "VAST");

		vastVersion = parser.getAttributeValue(null, "version");
		if (!isSupportedVersion(vastVersion)) {
			throw new VASTParseException("Unsupported version " + vastVersion, 102);
		}

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// Every Ad is read into the same fields, so with several ads later single values
			// replace earlier ones, while URL lists and tracking events gather from all of them.
			if (parser.getName().equals("Ad")) {
				readAd(parser);
			} else if (parser.getName().equals("Error")) {
				parser.require(XmlPullParser.START_TAG, null, "Error");
				vastErrorUri = readText(parser);
				parser.require(XmlPullParser.END_TAG, null, "Error");
			}

		}
	}

	private void readVideoClicks(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "VideoClicks");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name != null && name.equals("ClickThrough")) {
				parser.require(XmlPullParser.START_TAG, null, "ClickThrough");
				clickThroughUrl = readURL(parser);
				parser.require(XmlPullParser.END_TAG, null, "ClickThrough");
			} else if (name != null && name.equals("ClickTracking")) {
				parser.require(XmlPullParser.START_TAG, null, "ClickTracking");
				clickTrackingUrlList.add(readURL(parser));
				parser.require(XmlPullParser.END_TAG, null, "ClickTracking");
			} else {
				skip(parser);
			}
		}
	}

	private void readWrapper(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "Wrapper");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("Impression")) {
				parser.require(XmlPullParser.START_TAG, null, "Impression");
				impressionTrackerUrlList.add(readURL(parser));
				parser.require(XmlPullParser.END_TAG, null, "Impression");
			} else if (name.equals("Creatives")) {
				readCreatives(parser);
			} else if (name.equals("VASTAdTagURI")) {
				getWrappedVast(parser);
			} else if (name.equals("Extensions")) {
				readExtensions(parser);
			} else if (name.equals("Error")) {
				parser.require(XmlPullParser.START_TAG, null, "Error");
				errorUri = readText(parser);
				parser.require(XmlPullParser.END_TAG, null, "Error");
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Consumes the current element and all its descendants by counting depth, ending on its
	 * matching end tag. For <A><B/></A>, B opens to 2, B closes to 1 and A closes to 0. Throws
	 * IllegalStateException when not on a start tag, which the constructor wraps with code 100.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException("Expected start tagName with name" + parser.getName());
		}

		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					--depth;
					break;
				case XmlPullParser.START_TAG:
					++depth;
					break;
			}
		}
	}

	/**
	 * A null reader skips parsing and only marks the result as a wrapper, leaving every other
	 * field unset. A VASTParseException is rethrown with its own code, while any other failure
	 * (XML, I/O, number format, illegal state) is wrapped with code 100.
	 */
	public VastParser(Reader reader, String baseUri) throws Exception {
		this.baseUri = baseUri;

		try {
			if (reader != null)
				readVAST(reader);
			else
				hasWrapper = true;
		} catch (VASTParseException e) {
			throw e;
		} catch (Exception e) {
			throw new VASTParseException("Error parsing VAST XML", 100, e);
		}
	}

	/**
	 * Appends to the same list that getClickTrackingUrl returns.
	 */
	public void addClickTrackUrl(String uri) {
		clickTrackingUrlList.add(uri);
	}

	public String getAdSystem() {
		return adSystem;
	}

	public String getAdTitle() {
		return adTitle;
	}

	public String getBannerId() {
		return bannerId;
	}

	public String getBaseUri() {
		return baseUri;
	}

	public String getClickThroughUrl() {
		return clickThroughUrl;
	}

	/**
	 * Returns the internal list itself, so caller changes show up here too;
	 * getImpressionTrackerUrl does the same.
	 */
	public List<String> getClickTrackingUrl() {
		return clickTrackingUrlList;
	}

	public String getCreativeId() {
		return creativeId;
	}

	public String getErrorUri() {
		return errorUri;
	}

	/**
	 * Null for an event that had no Tracking element.
	 */
	public List<String> getEventTrackingUrl(String event) {
		return eventTrackingMap.get(event);
	}

	public List<String> getImpressionTrackerUrl() {
		return impressionTrackerUrlList;
	}

	public List<MediaFile> getMediaFiles() {
		return mediaFiles;
	}

	public SkipOffset getSkipOffset() {
		return skipOffset;
	}

	public String getVastAdTagUri() {
		return vastAdTagUri;
	}

	public String getVastErrorUri() {
		return vastErrorUri;
	}

	public String getVastVersion() {
		return vastVersion;
	}

	public boolean hasWrapper() {
		return hasWrapper;
	}

	/**
	 * Appends rather than replaces; previously parsed impression URLs remain.
	 */
	public void setImpressionUri(String uri) {
		impressionTrackerUrlList.add(uri);
	}

	/**
	 * Overwrites any tag URI read from a Wrapper.
	 */
	public void setVastAdTagUri(String vastAdTagUri) {
		this.vastAdTagUri = vastAdTagUri;
	}

}
