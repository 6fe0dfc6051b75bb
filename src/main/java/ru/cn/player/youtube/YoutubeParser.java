/*
 * Turns a YouTube page URL into a list of direct stream URLs, each tagged with its format.
 * getVideoURL takes the video id from a youtu.be or youtube.com/watch URL and downloads the
 * get_video_info response. It splits that response into key/value pairs and builds a format table
 * from fmt_list, keyed by numeric id. It then parses each entry of url_encoded_fmt_stream_map into
 * a YoutubeVideo, looking up its format in that table. An unusable URL or failed download yields
 * an empty list.
 */
package ru.cn.player.youtube;

import android.net.Uri;
import android.util.SparseArray;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.cn.utils.http.HttpClient;

public class YoutubeParser {

    public static List<YoutubeVideo> getVideoURL(String youtubePageURL){
        List<YoutubeVideo> videos = new ArrayList<>();

        String videoID = getYouTubeVideoId(youtubePageURL);
        if (videoID == null || videoID.length() == 0) {
            return videos;
        }

        String content;
        try {
            HttpClient httpClient = new HttpClient();
            httpClient.sendRequest("http://www.youtube.com/get_video_info?&video_id=" + videoID);
            content = httpClient.getContent();
        } catch (Exception e) {
            return videos;
        }

        // The response is form-encoded and values are decoded once here; a pair with an empty
        // value splits into fewer than two parts and is dropped, and a value containing '=' keeps
        // only its text before that '='.
        String[] additionalParts = content.split("&");
        Map<String, String> additionalInfo = new HashMap<>();
        for (String info: additionalParts){
            String[] keyVal = info.split("=");
            if (keyVal.length >= 2) {
                additionalInfo.put(keyVal[0], URLDecoder.decode(keyVal[1]));
            }
        }

        SparseArray<Format> formats = new SparseArray<>();
        String fmtList = additionalInfo.get("fmt_list");
        if (fmtList != null) {
            // fmt_list is decoded a second time, then split on ','; an entry such as 22/1280x720
            // becomes Format(22, "1280x720").
            String[] fmts = URLDecoder.decode(fmtList).split(",");
            for (String fmt: fmts) {
                Format format = parseFormat(fmt);
                formats.put(format.id, format);
            }
        }

        String urlEncodedFmtStreamMap = additionalInfo.get("url_encoded_fmt_stream_map");
        if (urlEncodedFmtStreamMap != null) {
            // Having been decoded once above, each comma-separated stream entry is itself an
            // '&'-joined parameter list.
            String[] streams = urlEncodedFmtStreamMap.split(",");
            for (String stream: streams) {
                videos.add(parseVideo(stream, formats));
            }
        }

        return videos;
    }

    private static String getYouTubeVideoId(String youtubeUrl) {
        String video_id = null;

        if (youtubeUrl != null && youtubeUrl.trim().length() != 0 && youtubeUrl.startsWith("http")) {
            Uri uri = Uri.parse(youtubeUrl);

            if (uri != null) {
                if ("youtu.be".equals(uri.getHost())) {
                    String path = uri.getPath();
                    if (path != null && path.length() != 0) {
                        video_id = path.substring(1);
                    }
                } else if (uri.getHost().contains("youtube.com")) {
                    if (uri.getPath().startsWith("/watch")) {
                        video_id = uri.getQueryParameter("v");
                    }
                }
            }
        }

        return video_id;
    }

    /**
     * Exact match against a fixed list of three format ids; every other id is rejected.
     */
    public static boolean isFormatSupported(int id) {
        int[] allowed = new int[] {18, 22, 37};
        for (int format: allowed) {
            if (id == format) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same host rules as getYouTubeVideoId but needs no http prefix and no non-empty
     * path, so any youtu.be URL counts.
     */
    public static boolean isYoutubeURL(String url) {
        Uri uri = Uri.parse(url);
        if (uri != null) {
            String host = uri.getHost();
            if (host != null) {
                if ("youtu.be".equals(host)) {
                    return true;
                } else {
                    if (host.contains("youtube.com")) {
                        return uri.getPath().startsWith("/watch");
                    }
                }
            }
        }

        return false;
    }

    /**
     * Only the first two '/'-separated parts are used: the integer id and the resolution.
     */
    private static Format parseFormat(String data) {
        String[] elements = data.split("/");
        int id = Integer.parseInt(elements[0]);
        return new Format(id, elements[1]);
    }

    /**
     * Only the url value is decoded here; itag selects the Format from the table, and
     * SparseArray.get gives null when fmt_list had no such id.
     */
    private static YoutubeVideo parseVideo(String data, SparseArray<Format> formats) {
        String[] videoParams = data.split("&");
        Map<String, String> video = new HashMap<>();
        for (String param: videoParams){
            String[] keyVal = param.split("=");
            if (keyVal.length >= 2) {
                video.put(keyVal[0], keyVal[1]);
            }
        }

        Format format = formats.get(Integer.parseInt(video.get("itag")));
        String videoURL = URLDecoder.decode(video.get("url"));

        return new YoutubeVideo(videoURL, format);
    }
}
