/*
 * Holds one stream format: its numeric id paired with its resolution text.
 */
package ru.cn.player.youtube;

public class Format {
    public final int id;
    public final String resolution;

    public Format(int id, String resolution) {
        this.id = id;
        this.resolution = resolution;
    }
}
