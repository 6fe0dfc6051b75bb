package ru.cn.ad.video.Wapstart;

import com.google.gson.Gson;

import java.util.List;

/**
 * WapStart's answer to a WapStartRequest: per seat, the impression URL, the click tracking URL and
 * the link to the VAST document.
 */
public class WapStartResponse {
    public List<Seat> seat;

    public static WapStartResponse fromJson(String json) {
        return new Gson().fromJson(json, WapStartResponse.class);
    }

    public static class Seat {
        public String videoTrackUri;
        public String clickTrackingUri;
        public Video video;
    }

    public static class Video {
        public String vastLink;
    }
}
