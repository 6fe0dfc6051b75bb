/*
 * Maintains a session id that survives short interruptions across activities and app restarts. It
 * registers itself for activity lifecycle callbacks and counts resumes minus pauses. When the
 * count drops to zero it stores the pause time under "interrupted". On the next resume, or when
 * getId is called, a pause older than 20 minutes clears the id. A resume with no id creates, saves
 * and announces a fresh UUID. Both the id and the pause time are persisted, so the constructor
 * restores them.
 */
package ru.cn.statistics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

final class SessionTracker implements Application.ActivityLifecycleCallbacks {
    private final SharedPreferences preferences;
    private final OnSessionChangeListener listener;

    /**
     * sid is null when no session is live; counter is resumes minus pauses; lastActive is the time
     * of the last pause that left no activity resumed, or 0.
     */
    private String sid;
    private int counter;
    private long lastActive;

    interface OnSessionChangeListener {
        void onChange(String sid);
    }

    SessionTracker(Context context, OnSessionChangeListener listener) {
        // The application context is what the Application cast below needs.
        context = context.getApplicationContext();
        this.listener = listener;

        preferences = context.getSharedPreferences("statistics", Context.MODE_PRIVATE);
        ((Application) context).registerActivityLifecycleCallbacks(this);

        lastActive = preferences.getLong("interrupted", 0);
        sid = preferences.getString("sid", null);
    }

    // A session expires after 20 minutes of inactivity.
    private void checkExpired() {
        // A lastActive of 0 means an activity is resumed or no pause was recorded, so nothing
        // expires; e.g. paused at T, getId at T plus 1,200,001 ms returns null.
        if (lastActive > 0) {
            if (System.currentTimeMillis() - lastActive > 1200000) {
                sid = null;
                lastActive = 0;
            }
        }
    }

    private void renewSid() {
        sid = UUID.randomUUID().toString();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sid", sid);
        editor.apply();
    }

    String getId() {
        checkExpired();
        return sid;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i("TrackingSession", "Session finished");
        // When switching activities, the old one's pause comes before the new one's resume, so the
        // count briefly hits zero and records a pause time that the resume then clears.
        counter--;
        if (counter <= 0) {
            lastActive = System.currentTimeMillis();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("interrupted", lastActive);
            editor.apply();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i("TrackingSession", "Session started");
        counter++;

        checkExpired();
        // Only a resume creates a new id, and the listener hears only about new ids; getId can
        // return null before the first resume or after expiry.
        if (sid == null) {
            renewSid();
            if (listener != null) {
                listener.onChange(sid);
            }
        }

        // Clearing lastActive and the stored pause time stops expiry while an activity is in the
        // foreground.
        if (counter > 0) {
            lastActive = 0;
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("interrupted");
            editor.apply();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
