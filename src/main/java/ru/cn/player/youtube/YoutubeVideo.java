/*
 * Pairs a direct stream URL with its Format, which is null when the format table had no matching
 * id.
 */
package ru.cn.player.youtube;

public class YoutubeVideo {
    public final String videoURL;
    public final Format format;

    public YoutubeVideo(String videoURL, Format format) {
        this.videoURL = videoURL;
        this.format = format;
    }
}
