/*
 * Reports content playback progress as an integer current position and total duration.
 */
package ru.cn.ad;

public interface ContentProgress {
    int getCurrentPosition();
    int getDuration();
}
