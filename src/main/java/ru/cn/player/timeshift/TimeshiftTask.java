/*
 * Asks a stream server for a timeshift playback offset on a background thread and hands the result
 * to a listener on the main thread. A caller creates the task with a media location and a
 * listener, then calls either seekTo or startOver; each sets one request flag and starts the task,
 * and as an AsyncTask it can run only once. The background step first makes sure the location
 * carries a timeshift base URI. If not, it fetches it with a HEAD request and caches it, plus any
 * duration, on the MediaLocation object. It then sends a second HEAD to that base URI with a
 * start_over or offset parameter and parses the offset header. A null result means a step failed.
 */
package ru.cn.player.timeshift;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.cn.api.iptv.MediaLocation;
import ru.cn.statistics.TrackingApi;
import ru.cn.utils.http.HttpClient;

final class TimeshiftTask extends AsyncTask<Void, Void, Integer> {
    private final Context context;
    private final OnTaskCompletedListener callback;
    private final MediaLocation mLocation;

    private boolean startOver = false;
    private int offset = 0;

    interface OnTaskCompletedListener {
        public void onCompleted(TimeshiftTask timeshiftTask, Integer offset);
    }

    public TimeshiftTask(Context context, MediaLocation location, OnTaskCompletedListener callback) {
        this.context = context;
        this.callback = callback;
        mLocation = location;
    }

    // Extracts the value of a "name=value" (or name="value") header entry.
    private static String getHeaderValue(String entry, String name, boolean quoted) {
        String requestRegex = "(" + name + ")="
                + (quoted ? "\"" + "(.*)" + "\"" : "(.*)");
        Pattern pattern = Pattern.compile(requestRegex);
        Matcher matcher = pattern.matcher(entry);
        if (matcher.matches() && matcher.groupCount() == 2) {
            return matcher.group(2);
        }

        return null;
    }

    /**
     * Returns true at once when a base URI is already cached on the location, so later tasks
     * sharing that location skip the probe; otherwise the HEAD reply must be 200 and carry a
     * base-uri entry.
     */
    private boolean resolveBaseUri() {
        if (mLocation.timeshiftBaseUri == null) {
            HttpClient httpClient = new HttpClient();
            try {
                httpClient.sendRequest(mLocation.mLocation, HttpClient.Method.HEAD, null);
                int statusCode = httpClient.getStatusCode();
                switch (statusCode) {
                    case HttpURLConnection.HTTP_OK:
                        String value = httpClient.getHeader("Dorvolio-Timeshift");
                        if (value != null) {
                            // The header holds ';'-separated entries; each is tried as a quoted
                            // base-uri first, then as an unquoted duration, and a non-numeric
                            // duration throws and ends up as a false result below.
                            String[] entries = value.split(";");
                            for (String entry : entries) {
                                String baseUri = getHeaderValue(entry, "base-uri", true);
                                if (baseUri != null) {
                                    mLocation.timeshiftBaseUri = baseUri;
                                } else {
                                    String duration = getHeaderValue(entry, "duration", false);
                                    if (duration != null) {
                                        mLocation.timeshiftDuration = Integer.parseInt(duration);
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        // Any status other than 200 is reported to TrackingApi with the code and
                        // fails resolution.
                        TrackingApi.Helper.error(context, TrackingApi.ErrorCode.UNKNOWN_ERROR, "TimeshiftError", 1, "code=" + statusCode);
                        return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // A 200 reply without a base-uri entry still fails, though a duration it carried stays
            // stored on the location.
            return mLocation.timeshiftBaseUri != null;
        }

        return true;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Integer result = null;

        if (resolveBaseUri()) {
            Uri url = Uri.parse(mLocation.timeshiftBaseUri);
            Uri.Builder builder = url.buildUpon();
            // startOver wins over offset; with neither set (offset zero or negative) the base URI
            // is queried unchanged, while seekTo(30) yields a query of offset=30.
            if (startOver) {
                builder.appendQueryParameter("start_over", "true");
            } else if (offset > 0) {
                builder.appendQueryParameter("offset", String.valueOf(offset));
            }
            url = builder.build();

            HttpClient httpClient = new HttpClient();
            try {
                httpClient.sendRequest(url.toString(), HttpClient.Method.HEAD, null);
                // This local shadows the offset field; a missing or empty header, or any
                // exception, leaves the result null.
                String offset = httpClient.getHeader("Dorvolio-Timeshift-Offset");
                if (offset != null && offset.length() > 0) {
                    result = Integer.parseInt(offset);
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    public final boolean isStartOver() {
        return startOver;
    }

    @Override
    protected void onPostExecute(Integer offset) {
        // Runs on the main thread and passes the task itself so the listener can check
        // isStartOver.
        callback.onCompleted(this, offset);
    }

    /**
     * execute may be called once per AsyncTask instance, so each new seek needs a new task.
     */
    public void seekTo(int offset) {
        this.offset = offset;
        execute();
    }

    public void startOver() {
        startOver = true;
        execute();
    }
}
