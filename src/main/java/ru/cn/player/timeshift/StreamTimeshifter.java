/*
 * Runs one timeshift lookup at a time for a media location and turns its answer into a playback
 * URL. seekTo and startOver each cancel the running task before starting a new TimeshiftTask with
 * this object as its listener. onCompleted ignores results from any task other than the current
 * one, then reports either failure or the timeshift base URI with an offset query parameter.
 */
package ru.cn.player.timeshift;

import android.content.Context;
import android.net.Uri;

import ru.cn.api.iptv.MediaLocation;

public class StreamTimeshifter implements TimeshiftTask.OnTaskCompletedListener {
    private final Callback callback;
    private TimeshiftTask currentTask;

    public final MediaLocation location;

    public interface Callback {
        void onSeekCompleted(String url, int position, boolean streamChanged);
        void onSeekFailed();
    }

    public StreamTimeshifter(MediaLocation location, Callback callback) {
        this.location = location;
        this.callback = callback;
    }

    public final void cancelRequests() {
        if (currentTask != null) {
            // Clearing the field makes a late completion from the cancelled task fail the identity
            // check in onCompleted.
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    @Override
    public void onCompleted(TimeshiftTask task, Integer currentTime) {
        // Drops answers from tasks replaced by a later seekTo or startOver; a null time means
        // failure. Example: time 120 gives the base URI with offset=120 appended.
        if (task == currentTask) {
            if (currentTime == null) {
                callback.onSeekFailed();
            } else {
                Uri nextUri = Uri.parse(location.timeshiftBaseUri)
                        .buildUpon()
                        .appendQueryParameter("offset", String.valueOf(currentTime))
                        .build();
                // The third argument says whether the current task is a start-over request rather
                // than a plain seek.
                callback.onSeekCompleted(nextUri.toString(), currentTime, currentTask.isStartOver());
            }
        }
    }

    public void seekTo(Context context, int queryTime) {
        cancelRequests();
        currentTask = new TimeshiftTask(context, location, this);
        currentTask.seekTo(queryTime);
    }

    public void startOver(Context context) {
        cancelRequests();
        currentTask = new TimeshiftTask(context, location, this);
        currentTask.startOver();
    }
}
