/*
 * Contract for the ad overlay: the presenter gives it duration, position, skip position and
 * clickability, and gets click and skip callbacks.
 */
package ru.cn.ad.video.ui;

import android.view.View;

public interface MediaControl {
    interface Listener {
        void onClicked();

        void onSkipped();
    }

    void setDuration(long duration);

    void setPosition(long position);

    void setClickable(boolean clickable);

    void setSkipPositionMs(long skipPositionMs);

    void setListener(Listener listener);

    View getView();
}
