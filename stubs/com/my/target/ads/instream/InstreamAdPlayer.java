// Plain stand-in for the myTarget SDK (not served): the player an instream ad would play on.
package com.my.target.ads.instream;

import android.net.Uri;
import android.view.View;

public interface InstreamAdPlayer {
    interface AdPlayerListener {
        void onAdVideoStarted();

        void onAdVideoPaused();

        void onAdVideoResumed();

        void onAdVideoStopped();

        void onAdVideoError(String error);

        void onAdVideoCompleted();

        void onVolumeChanged(float volume);
    }

    AdPlayerListener getAdPlayerListener();

    void setAdPlayerListener(AdPlayerListener listener);

    float getAdVideoDuration();

    float getAdVideoTimeElapsed();

    View getView();

    void playAdVideo(Uri uri, int width, int height);

    void pauseAdVideo();

    void resumeAdVideo();

    void stopAdVideo();

    void setVolume(float volume);

    void destroy();
}
