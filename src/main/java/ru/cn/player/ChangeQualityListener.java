/*
 * Callback for a change of playback quality.
 */
package ru.cn.player;

interface ChangeQualityListener {
    void qualityChanged(int quality);
}
