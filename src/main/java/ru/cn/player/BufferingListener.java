/*
 * Callbacks for the start and end of a buffering run.
 */
package ru.cn.player;

public interface BufferingListener {
    void startBuffering();

    void endBuffering();
}
