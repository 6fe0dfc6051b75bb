/*
 * Batches lookups of each channel's current telecast and delivers them to per-row callbacks.
 * setChannelId answers from the static cache while the cached telecast is still running. Otherwise
 * it records a pending Request pointing at this loader, shows "..." and, if no batch is queued,
 * posts message 1 delayed by 350 ms. The handler then starts a RequestLoader, which queries the
 * current-telecasts URI in the background, then caches results and calls back targets still
 * showing that channel.
 */
package ru.cn.tw.channels;

import android.content.Context;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.cursor.TelecastItemCursor;

public abstract class CurrentTelecastLoader {
    /**
     * 0 means no channel; both reset and result delivery compare against this field.
     */
    private long channelId;

    /**
     * True while no batch message is queued. The first request after a batch clears it and posts
     * the delayed message, so requests made within those 350 ms join one batch.
     */
    private static boolean shouldDelayRequests = true;
    /**
     * Keyed by channel id, so there is at most one request per channel; every access here is
     * synchronized on this array.
     */
    private static final LongSparseArray<Request> pendingRequests = new LongSparseArray<>();
    /**
     * Taken from the first constructed loader and used by every background query.
     */
    private static Context applicationContext = null;

    /**
     * Last result per channel id. A null entry is stored when the query returned no row for that
     * channel, which setChannelId treats as a miss.
     */
    private static LongSparseArray<Data> data = new LongSparseArray<>();

    // Collects pending requests and loads them in one batch
    private static Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            boolean handled = true;

            switch (msg.what) {

                // Setting the flag back before the batch starts lets later requests schedule the
                // next batch, and the RequestLoader skips requests already taken by an earlier
                // one.
                case 1:
                    synchronized (pendingRequests) {
                        shouldDelayRequests = true;
                        new CurrentTelecastLoader.RequestLoader(pendingRequests).execute();
                    }
                    break;

                default:
                    handled = false;
                    break;

            }

            return handled;
        }

    });

    public CurrentTelecastLoader(Context context) {

        if (applicationContext == null)
           applicationContext = context.getApplicationContext();
    }

    /**
     * Detaches this loader from its pending request, so the batch result is cached but not
     * delivered here, then clears the channel id; it does nothing when no channel is set.
     */
    public void reset() {
        if (channelId > 0) {
            synchronized (pendingRequests) {
                Request request = pendingRequests.get(channelId);
                if (request != null) request.target = null;
            }
            channelId = 0;
        }
    }

    /**
     * Example: a cached entry with time 1000 and duration 600 is used while the current time is at
     * most 1600 s. After that, or when time or duration is zero, a request is queued.
     */
    public void setChannelId(long channelId) {
        if (this.channelId != channelId) this.channelId = channelId;

        Data result = data.get(channelId);

        if (result != null && !result.isOutdated()) {
            telecastTitle(result.title, result.time, result.duration);
        } else {
            synchronized (pendingRequests) {
                Request request = pendingRequests.get(channelId);
                if (request == null) {
                    request = new Request();
                    request.channelId = channelId;
                    pendingRequests.put(channelId, request);
                }

                // The latest loader asking for a channel becomes the target, so when two rows bind
                // the same channel only the last one receives the result.
                request.target = this;

                if (shouldDelayRequests) {
                    shouldDelayRequests = false;
                    handler.sendEmptyMessageDelayed(1, 350);
                }
            }
            // A placeholder title with zero progress is shown until the batch returns.
            telecastTitle("...", 0, 0);
        }
    }

    /**
     * Called from setChannelId and onPostExecute with the title, the start time in seconds and the
     * duration. Start and duration are 0 for the placeholder and for missing results.
     */
    protected abstract void telecastTitle(String title, long start, long duration);

    private static class Request {
        long channelId;
        Data result;
        CurrentTelecastLoader target;
        /**
         * Set when a RequestLoader takes the request, so a batch created before this one finishes
         * does not query it again.
         */
        boolean scheduled;
    }

    static class RequestLoader extends AsyncTask<Void, Void, Void> {

        private final LongSparseArray<Request> requests = new LongSparseArray<>();

        /**
         * Runs inside the handler's synchronized block and copies only unscheduled requests. They
         * stay in pendingRequests until onPostExecute removes them.
         */
        public RequestLoader(LongSparseArray<Request> pendingRequests) {
            for (int i = 0; i < pendingRequests.size(); i++) {
                Request request = pendingRequests.valueAt(i);
                if (!request.scheduled) {
                    request.scheduled = true;
                    requests.put(request.channelId, request);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The channel ids are passed as strings in selectionArgs to the current-telecasts URI.
            String[] channels = new String[requests.size()];
            for (int i = 0; i < requests.size(); i++)
                channels[i] = String.valueOf(requests.valueAt(i).channelId);

            Uri uri = TvContentProviderContract.currentTelecasts();
            CursorWrapper wrapper = (CursorWrapper) applicationContext.getContentResolver().query(uri, null, null, channels, null);
            TelecastItemCursor cursor = (TelecastItemCursor) wrapper.getWrappedCursor();

            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    // Each returned row fills the request for its channel id, and channels with no
                    // row keep a null result.
                    Request request = requests.get(cursor.getChannelId());
                    request.result = new Data();
                    request.result.title = cursor.getTitle();
                    request.result.time = cursor.getTime();
                    request.result.duration = cursor.getDuration();
                }
            }
            if (cursor != null) wrapper.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Back on the main thread, every batched request is removed and its result cached. A
            // result is delivered only if its target still shows that channel, so recycled rows
            // ignore stale results, and a null result is delivered as an empty title.
            synchronized (pendingRequests) {
                for (int i = 0; i < requests.size(); i++) {
                    Request request = requests.valueAt(i);

                    pendingRequests.remove(request.channelId);
                    data.put(request.channelId, request.result);

                    if (request.target != null && request.target.channelId == request.channelId) {
                        if (request.result != null)
                            request.target.telecastTitle(request.result.title, request.result.time, request.result.duration);
                        else request.target.telecastTitle("", 0, 0);
                    }
                }
            }
        }
    }

    private static class Data {
        String title;
        long time;
        long duration;

        public boolean isOutdated() {
            // time is a start in seconds. An entry counts as outdated when time or duration is
            // zero, or when the telecast ended before now.
            return time == 0 || duration == 0 || time + duration < System.currentTimeMillis() / 1000;
        }
    }
}
