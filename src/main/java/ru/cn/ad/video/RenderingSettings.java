package ru.cn.ad.video;

import android.view.ViewGroup;

import ru.cn.player.SimplePlayer;

/**
 * Where a video ad plays: the app's player and the container its overlays go into.
 */
public class RenderingSettings {
    public SimplePlayer player;
    public ViewGroup container;
}
