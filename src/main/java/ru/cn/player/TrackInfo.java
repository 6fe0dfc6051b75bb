/*
 * Holds a track's description, set once at construction and never changed.
 */
package ru.cn.player;

public class TrackInfo {
    private final String description;

    TrackInfo(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
