/*
 * Queues analytics events about viewing, ads, push messages, errors and timings, and sends each
 * one as an HTTP request to a single collect URL. Helper methods build events through createEvent,
 * which adds device, session, connection and time zone parameters, and pass them to sendEvent.
 * sendEvent posts them to a Handler on a dedicated looper thread, which stores them and schedules
 * dispatchEvents. dispatchEvents sends stored events, removes them on a response and re-posts them
 * on failure. init must run first, because createEvent and sendEvent use the session tracker and
 * handler it creates. Helper also keeps static playback state that watch and error events read.
 */
package ru.cn.statistics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import okhttp3.Response;

import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.utils.Logger;
import ru.cn.utils.Utils;
import ru.cn.utils.http.HttpClient;

public class TrackingApi {
    /**
     * Application context kept by init, so static code does not hold an Activity.
     */
    private static Context appContext;
    /**
     * Holds events that have not yet got a response; init opens it with the collect URL, and only
     * the tracking thread and the HTTP callbacks use it.
     */
    private static EventsStorage storage;
    /**
     * Handler bound to the tracking thread's looper; it is null until init's latch has been
     * released.
     */
    private static Handler serviceHandler;
    /**
     * Cache for getDuid; it stays null and is computed again on each call while no Android ID is
     * available.
     */
    private static String _duid = null;
    /**
     * Provides the sid parameter for every event, so createEvent cannot run before init assigns
     * it.
     */
    private static SessionTracker sessionTracker;
    /**
     * Makes repeated init calls return at once, so only one tracking thread and one storage are
     * ever created.
     */
    private static boolean initialized = false;

    /**
     * Sends every stored event that is not already in flight. Marking an event onFly before the
     * async request stops a later dispatch from sending it a second time. On a response the body
     * is closed and the event leaves storage. On failure the flag is cleared and sendEvent
     * re-posts the event; the handler finds it already stored, so it is not added twice, and it
     * only schedules another dispatch.
     */
    private static void dispatchEvents(List<TrackingEvent> events) {
        if (events.size() != 0) {
            for (final TrackingEvent event : events) {
                if (!event.onFly) {
                    final String requestURL = event.produceRequestURL();
                    event.onFly = true;

                    HttpClient.sendRequestAsync(requestURL, null, new okhttp3.Callback() {
                        @Override
                        public void onFailure(okhttp3.Call call, IOException e) {
                            Log.i("TrackingApi", "[" + event.id + "] Request failed " + requestURL);
                            event.onFly = false;
                            sendEvent(event);
                        }

                        @Override
                        public void onResponse(okhttp3.Call call, Response response) throws IOException {
                            Log.i("TrackingApi", "[" + event.id + "] Request completed " + requestURL);
                            // Closing the body releases the connection; the response content is
                            // not read, so any reply counts as delivered.
                            response.body().close();
                            storage.removeEvent(event);
                        }
                    });
                }
            }
        }
    }

    /**
     * Maps the active network to a code string: "0" with no active network, "2" for Wi-Fi and "6"
     * for Ethernet. Mobile networks are split by subtype into "3", "4" or "5", and unlisted
     * subtypes give "1". WiMAX shares "5" with LTE. An unlisted network type is logged and gives
     * null, and createEvent then leaves out the _connection parameter.
     */
    private static String getConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        if (networkInfo == null) {
            return "0";
        }

        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "3"; // 2g
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return "4"; // 3g
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "5"; // 4g
                    default:
                        return "1";
                }

            case ConnectivityManager.TYPE_WIFI:
                return "2";

            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_DUN:
                return "1";

            case ConnectivityManager.TYPE_WIMAX:
                return "5";

            case ConnectivityManager.TYPE_ETHERNET:
                return "6";

            default:
                Logger.logException(new Exception("Unknown connectionType " + networkInfo.getType() + " subType " + networkInfo.getSubtype()));
                return null;
        }
    }

    /**
     * Builds an event carrying the parameters shared by every request. For a 1080 by 1920 display,
     * res is "1080x1920". sid, _app_mode, _duid and _connection are added only when they are
     * non-null.
     */
    private static TrackingEvent createEvent(Context context, String requestName) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        String resolution = String.valueOf(dm.widthPixels) + "x" + dm.heightPixels;
        TrackingEvent event = new TrackingEvent(requestName);

        event.setBaseURL("http://analytics.example/2/collect/3");
        event.addParameter("uid", Utils.getUUID(context));
        event.addParameter("vext", "3");
        event.addParameter("res", resolution);

        String sessionId = sessionTracker.getId();

        if (sessionId != null) {
            event.addParameter("sid", sessionId);
        }

        if (Helper.currentAppMode != null) {
            event.addParameter("_app_mode", String.valueOf(Helper.currentAppMode));
        }

        String duid = getDuid(context);
        if (duid != null) {
            event.addParameter("_duid", duid);
        }

        String connectionStatus = getConnectionType(context);
        if (connectionStatus != null) {
            event.addParameter("_connection", connectionStatus);
        }

        // The raw offset is in milliseconds and ignores daylight saving, so UTC+3 is sent as 10800
        // seconds.
        event.addParameter("tz", String.valueOf(Utils.getCalendar().getTimeZone().getRawOffset() / 1000));

        return event;
    }

    /**
     * Derives a stable device id as a name-based UUID of the Android ID's bytes, so the same
     * Android ID always gives the same string. The result is cached in _duid after the first
     * success.
     */
    public static String getDuid(Context context) {
        if (_duid != null) {
            return _duid;
        }

        String androidId = Utils.getAndroidId(context);

        if (androidId == null) {
            return null;
        }

        _duid = UUID.nameUUIDFromBytes(androidId.getBytes()).toString();

        return _duid;
    }

    /**
     * Sets up storage, the tracking thread with its Handler, and the session tracker, in that
     * order. The session listener sends session/start through sendEvent, so the handler has to
     * exist before the tracker is created.
     */
    public static void init(Context context) {
        if (initialized) {
            return;
        }

        appContext = context.getApplicationContext();
        String baseURL = "http://analytics.example/2/collect/3";

        storage = new PreferencesEventsStorage(appContext, baseURL);

        final CountDownLatch handlerCreated = new CountDownLatch(1);
        // The Handler must be built inside run after Looper.prepare so that it binds to this
        // thread's queue and not to the caller's.
        Thread trackingThread = new Thread() {
            public void run() {
                Looper.prepare(); // Creates a message queue for the thread

                serviceHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        // Message 1 dispatches every stored event. Message 2 stores the posted
                        // event if it is not already stored, then schedules a dispatch 120 seconds
                        // later unless one is already pending. Events arriving within that window
                        // therefore go out together in one dispatch.
                        switch (msg.what) {
                            case 1:
                                dispatchEvents(storage.allEvents());
                                break;
                            case 2:
                                TrackingEvent event = (TrackingEvent) msg.obj;

                                if (!storage.contains(event)) {
                                    storage.addEvent(event);
                                }
                                if (!serviceHandler.hasMessages(1)) {
                                    serviceHandler.sendEmptyMessageDelayed(1, 120000);
                                }

                                break;
                        }
                    }
                };

                // The first dispatch, 20 seconds after start, sends events left in storage from
                // earlier runs even if no new event arrives.
                serviceHandler.sendEmptyMessageDelayed(1, 20000);
                handlerCreated.countDown();

                Looper.loop(); // Run the message queue in this thread
            }
        };

        trackingThread.setName("TrackingAPI");
        trackingThread.start();

        // Events are sent to the thread's handler, so none may be sent before the thread has made
        // it.
        try {
            // If the wait is interrupted, the interrupt flag is restored and init goes on, so
            // serviceHandler may still be null at that moment.
            handlerCreated.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        sessionTracker = new SessionTracker(appContext, new SessionTracker.OnSessionChangeListener() {
            @Override
            public void onChange(String sessionId) {
                Helper.sessionStart(appContext);
            }
        });

        initialized = true;
    }

    /**
     * Hands the event to the tracking thread as message 2, so storage is only touched on that
     * thread; init must have run, or serviceHandler is null.
     */
    private static void sendEvent(final TrackingEvent event) {
        Message msg = Message.obtain(serviceHandler, 2, event);

        msg.sendToTarget();
    }

    /**
     * Each value is sent as the _type parameter of a time/measure event.
     */
    public enum TypeOfMeasure {
        PRELOADER_BANNER_LOAD(1),
        VIDEO_BANNER_LOAD(2),
        CHANNELS_LIST_LOAD_AND_DISPLAYING(3),
        TIME_OF_CONTENT_LOADING(4);
        private int value;

        TypeOfMeasure(int value) {
            this.value = value;
        }
    }

    /**
     * The numeric value is sent as _code in error events; UNKNOWN_ERROR is never sent, and the
     * event then carries only its internal code.
     */
    public enum ErrorCode {
        UNKNOWN_ERROR(0),

        // Channels domain
        CHANNELS_DOMAIN_TIMEOUT(10),
        CHANNELS_CONNECTION_TIMEOUT(11),
        CHANNELS_HTTP_RESPONSE_ERROR(12),
        CHANNELS_SOCKET_TIMEOUT(13),
        CHANNELS_FORMAT_ERROR(14),
        CHANNELS_INVALID_URL(15),

        // Playback error
        UNABLE_START_VIDEO(30),
        UNABLE_START_VIDEO_P2P(31),

        LOW_DOWNLOAD_SPEED(40),
        LOW_DOWNLOAD_SPEED_P2P(41),

        PLAY_ERROR(42),
        PLAY_ERROR_P2P(43),

        // Adv
        ADV_ERROR_PLAY(70),
        ADV_ERROR_LOAD_BANNER(71),

        // Chromecast
        CHROMECAST_ERROR(80);

        /**
         * Read directly by Helper.error, which is in the same outer class.
         */
        private int value;

        ErrorCode(int value) {
            this.value = value;
        }
    }

    /**
     * Static tracking state for the current playback. viewSession counts watched time and
     * bufferingCounter counts stalls, and both feed watch and error events. The current* fields
     * hold the selected channel or telecast and how viewing was started.
     */
    public static class Helper {

        public static Integer currentAppMode;

        /**
         * Stays null until the first createTrackingSession call; the playback methods that read it
         * without a check need that call to have happened first.
         */
        private static TrackingApi.Helper.ViewSession viewSession = null;
        private static TrackingApi.Helper.BufferingCounter bufferingCounter = new TrackingApi.Helper.BufferingCounter();
        private static Integer currentViewFrom = null;
        private static Integer currentStartMode = null;
        /**
         * Sent as _view_screen on telecast start and watch events.
         */
        private static String currentViewScreen = "0";
        private static long currentCollectionId = 0;
        private static Long currentTelecastId = null;
        private static Long currentChannelId = null;
        private static String currentChannelTitle = null;

        public Helper() {
        }

        /**
         * Sends an adv/event whose _message is a semicolon-joined list that starts with
         * network_id. price follows only when the event name is "1" and the price is positive, and
         * then each eventParams entry in the map's own iteration order. With no ad system, no
         * _message is sent at all.
         */
        public static void advEvent(Context context, String eventName, String eventId, AdSystem adSystem, Map<String, String> eventParams) {
            TrackingEvent event = createEvent(context, "adv/event");

            event.addParameter("_type", eventName);
            event.addParameter("_place_id", eventId);

            if (adSystem != null) {
                String message = "network_id=" + adSystem.id;
                if (eventName.equals("1") && adSystem.price > 0) {
                    message += ";price=" + adSystem.price;
                }
                if (eventParams != null) {
                    for (String key : eventParams.keySet()) {
                        message += ";" + key + "=" + eventParams.get(key);
                    }
                }
                event.addParameter("_message", message);
            }

            sendEvent(event);
        }

        /**
         * Reports collected stalls as a LOW_DOWNLOAD_SPEED error, or the P2P variant when the
         * session protocol is 2, and does nothing if no stall was counted. For example, 3 stalls
         * totaling 4500 ms give "events=3;stalling_time=4;". The reason picks the internal code:
         * 1200 gives 805, 1300 gives 804, and anything else gives 801.
         */
        private static void bufferingError(Context context, int reason) {
            int bufferingCount = Helper.bufferingCounter.bufferingCount;
            if (bufferingCount != 0) {
                String params = "";
                params = params + "events=" + bufferingCount + ";";
                params = params + "stalling_time=" + Helper.bufferingCounter.totalBufferingTimeMs / 1000L + ";";
                // playback_time is the sum of whole watched seconds passed in by watch, not
                // milliseconds.
                params = params + "playback_time=" + Helper.bufferingCounter.totalPlayingContentTime + ";";
                params = params + "view_mode=" + Helper.viewSession.viewMode + ";";
                if (Helper.viewSession.bitrate > 0) {
                    params = params + "bandwidth=" + Helper.viewSession.bitrate + ";";
                }

                params = params + "player=" + Helper.viewSession.playerType + ";";
                if (Helper.viewSession.contractorId > 0L) {
                    params = params + "contractor=" + Helper.viewSession.contractorId + ";";
                }

                if (Helper.viewSession.sourceUri != null) {
                    params = params + "url=" + Helper.viewSession.sourceUri + ";";
                }

                params = params + "content_url=" + Helper.viewSession.contentUri;
                ErrorCode errorCode = ErrorCode.LOW_DOWNLOAD_SPEED;
                if (Helper.viewSession.currentProtocol == 2) {
                    errorCode = ErrorCode.LOW_DOWNLOAD_SPEED_P2P;
                }

                int internalCode = 801;
                switch (reason) {
                    case 1200:
                        internalCode = 805;
                        break;
                    case 1300:
                        internalCode = 804;
                }

                error(context, errorCode, "BufferingStatistic", internalCode, params);
            }
        }

        /**
         * Resumes time counting and clears the telecast id, so the next watch call reports a
         * channel/watch event and not a telecast/watch event.
         */
        public static void channelStart(Context context, long channelId, String channelTitle, int playerType) {
            Helper.viewSession.startCounting();
            Helper.viewSession.playerType = playerType;

            currentChannelId = channelId;
            currentChannelTitle = channelTitle;

            currentTelecastId = null;
        }

        public static void createTrackingSession(Context context, int viewMode, long contractorId, String sourceUri, String contentUri) {
            createTrackingSession(context, viewMode, contractorId, sourceUri, contentUri,  null);
        }

        /**
         * Replaces the view session. Any counted time that the previous session still holds is
         * first reported through watch with end mode 1000 and logged as unexpected, so it is not
         * lost. The new session copies the current view-from, start mode and collection id. A
         * magnet: content URI marks protocol 2, which the error methods use to choose P2P codes;
         * contentUri must not be null.
         */
        public static void createTrackingSession(Context context, int viewMode, long contractorId, String sourceUri, String contentUri, String channelTitle) {
            if (Helper.viewSession != null) {
                Helper.viewSession.pauseCounting();
                if (Helper.viewSession.getWatchedTime() > 0L) {
                    watch(context, 1000);
                    Logger.logException(new IllegalStateException("Watch time tracked in unexpected way"));
                }
            }

            Helper.viewSession = new TrackingApi.Helper.ViewSession(viewMode, Helper.currentViewFrom, Helper.currentStartMode, Helper.currentCollectionId);
            Helper.viewSession.contractorId = contractorId;
            Helper.viewSession.sourceUri = sourceUri;
            Helper.viewSession.contentUri = contentUri;
            Helper.viewSession.locationTitle = channelTitle;

            if (contentUri.startsWith("magnet:")) {
                Helper.viewSession.currentProtocol = 2;
            }
        }

        /**
         * Sends an error event with the internal code always present. _code, _domain and _message
         * are added only for a known code and for non-null values.
         */
        public static void error(Context context, ErrorCode code, String domain, int internalCode, String description) {
            TrackingEvent event = TrackingApi.createEvent(context, "error");

            event.addParameter("_internal_code", String.valueOf(internalCode));
            if (code != ErrorCode.UNKNOWN_ERROR) {
                event.addParameter("_code", String.valueOf(code.value));
            }

            if (domain != null) {
                event.addParameter("_domain", domain);
            }

            if (description != null) {
                event.addParameter("_message", description);
            }

            sendEvent(event);
        }

        public static long getCollectionId() {
            return currentCollectionId;
        }

        public static Integer getViewFrom() {
            return currentViewFrom;
        }

        /**
         * A true first argument starts the stall timer and stops watch time. A false one ends the
         * stall, which is counted only if it lasted over a second, and restarts watch time when
         * continuePlaying is set. That restart needs an existing view session.
         */
        public static void playbackBuffering(boolean playing, boolean continuePlaying) {
            if (playing) {
                Helper.bufferingCounter.startCountBuffering();
                if (Helper.viewSession != null) {
                    Helper.viewSession.pauseCounting();
                }
            } else {
                Helper.bufferingCounter.stopCountBuffering();
                if (continuePlaying) {
                    Helper.viewSession.startCounting();
                }
            }
        }

        /**
         * Builds an error from the player type and session. Player types 0, 5 and 105 get named
         * domains and any other type gets "unknown". Failing while already playing gives
         * PLAY_ERROR, and failing before start gives UNABLE_START_VIDEO. Each has a P2P variant
         * when the session protocol is 2, so a magnet stream that fails mid-play sends
         * PLAY_ERROR_P2P. A view session must exist.
         */
        public static void playbackError(
                Context context,
                boolean isPlaying,
                int playerType,
                int internalCode,
                long channelId,
                String channelTitle,
                long telecastId
        ) {
            String domain = "unknown";

            switch(playerType) {
                case 0:
                    domain = "MediaPlayerError";
                    break;
                case 5:
                    domain = "ExoPlayer2Error";
                    break;
                case 105:
                    domain = "ChromecastPlayerError";
                    break;
            }

            ErrorCode errorCode = ErrorCode.UNABLE_START_VIDEO;

            if (isPlaying) {
                errorCode = ErrorCode.PLAY_ERROR;
                if (Helper.viewSession.currentProtocol == 2) {
                    errorCode = ErrorCode.PLAY_ERROR_P2P;
                }
            } else if (Helper.viewSession.currentProtocol == 2) {
                errorCode = ErrorCode.UNABLE_START_VIDEO_P2P;
            }

            // The message is a semicolon-joined list in which content_url, view_mode and player
            // always appear; the id, title, contractor and url fields are added only when set.
            String additionalMessage = "content_url=" + Helper.viewSession.contentUri;

            if (channelId > 0L) {
                additionalMessage = additionalMessage + ";channel_id=" + channelId;
            }

            if (channelTitle != null) {
                additionalMessage = additionalMessage + ";channel_title=" + channelTitle;
            }

            if (telecastId > 0) {
                additionalMessage = additionalMessage + ";telecast_id=" + telecastId;
            }

            if (Helper.viewSession.contractorId > 0L) {
                additionalMessage = additionalMessage + ";contractor=" + Helper.viewSession.contractorId;
            }

            if (Helper.viewSession.sourceUri != null) {
                additionalMessage = additionalMessage + ";url=" + Helper.viewSession.sourceUri;
            }

            additionalMessage = additionalMessage + ";view_mode=" + Helper.viewSession.viewMode;
            additionalMessage = additionalMessage + ";player=" + playerType;
            error(context, errorCode, domain, internalCode, additionalMessage);
        }

        public static void pushOpen(Context context, long pdid) {
            TrackingEvent event = TrackingApi.createEvent(context, "push/open");

            event.addParameter("_pdid", String.valueOf(pdid));
            sendEvent(event);
        }

        public static void pushView(Context context, long pdid) {
            TrackingEvent event = TrackingApi.createEvent(context, "push/view");

            event.addParameter("_pdid", String.valueOf(pdid));
            sendEvent(event);
        }

        /**
         * Closes the current watch segment with end mode 1300, which also reports buffering with
         * internal code 804 and resets the stall counter. It then stores the new bitrate if it is
         * positive and resumes counting. Later buffering and watch events carry the new bandwidth.
         */
        public static void qualityChanged(Context context, int bitrate) {
            watch(context, 1300);
            if (bitrate > 0) {
                Helper.viewSession.bitrate = bitrate;
            }
            Helper.viewSession.startCounting();
        }

        /**
         * Bundle.getInt returns 0 for a missing key, so a bundle saved with nothing set gives
         * view-from 0 and start mode 0, not null. A collection id is read back only when view-from
         * is 1.
         */
        public static void restoreSessionParams(Bundle state) {
            currentViewFrom = state.getInt("tracking_view_from");
            currentStartMode = state.getInt("tracking_start_mode");

            if (currentViewFrom == 1) {
                currentCollectionId = state.getLong("tracking_collection_id");
            }
        }

        /**
         * Writes nothing unless both view-from and start mode are set; the collection id is stored
         * only for view-from 1, matching restoreSessionParams.
         */
        public static void saveSessionParams(Bundle state) {
            if (currentViewFrom != null && currentStartMode != null) {
                state.putInt("tracking_view_from", currentViewFrom);
                state.putInt("tracking_start_mode", currentStartMode);
                if (currentViewFrom == 1) {
                    state.putLong("tracking_collection_id", currentCollectionId);
                }
            }
        }

        public static void sessionStart(Context context) {
            TrackingEvent event = TrackingApi.createEvent(context, "session/start");

            sendEvent(event);
        }

        public static void setAppMode(int appMode) {
            currentAppMode = appMode;
        }

        public static void setCurrentViewScreen(String currentViewScreen) {
            TrackingApi.Helper.currentViewScreen = currentViewScreen;
        }

        /**
         * A view-from other than 1 clears the collection id, because only that view-from carries
         * one. The start mode is also copied into a live session, while its view-from stays fixed.
         */
        public static void setSessionParams(int viewFrom, int startMode) {
            currentViewFrom = viewFrom;
            if (viewFrom != 1) {
                currentCollectionId = 0L;
            }

            currentStartMode = startMode;
            if (Helper.viewSession != null) {
                Helper.viewSession.startMode = startMode;
            }
        }

        /**
         * Sets the collection id after the shorter overload, so the id passed here is kept even
         * when viewFrom is not 1.
         */
        public static void setSessionParams(int viewFrom, int startMode, long collectionId) {
            setSessionParams(viewFrom, startMode);
            currentCollectionId = collectionId;
        }

        public static void startoverUsed(Context context, long timesOnTelecast) {
            TrackingEvent event = TrackingApi.createEvent(context, "startover/use");

            // The argument is sent under the _telecast_id key.
            event.addParameter("_telecast_id", String.valueOf(timesOnTelecast));
            sendEvent(event);
        }

        /**
         * Always resumes counting, but sends telecast/start only when the telecast id differs from
         * the current one. A second start of the same telecast, such as after a pause, is not
         * reported again. A new telecast clears the channel fields, so watch then reports it as a
         * telecast.
         */
        public static void telecastStart(Context context, long telecastId, int playerType) {
            Helper.viewSession.startCounting();
            Helper.viewSession.playerType = playerType;

            if (currentTelecastId == null || telecastId != currentTelecastId) {
                currentTelecastId = telecastId;
                currentChannelId = null;
                currentChannelTitle = null;

                int viewFrom = Helper.viewSession.viewFrom;
                // Unboxes the session's Integer start mode, so that mode has to be set before a
                // telecast starts.
                int startMode = Helper.viewSession.startMode;
                String screen = currentViewScreen;
                int viewMode = Helper.viewSession.viewMode;
                long collectionId = Helper.viewSession.collectionId;

                TrackingEvent event = TrackingApi.createEvent(context, "telecast/start");

                event.addParameter("_telecast_id", String.valueOf(telecastId));
                event.addParameter("_view_mode", String.valueOf(viewMode));
                event.addParameter("_view_from", String.valueOf(viewFrom));
                event.addParameter("_start_mode", String.valueOf(startMode));
                event.addParameter("_view_screen", screen);
                event.addParameter("_player", String.valueOf(playerType));

                if (Helper.viewSession.contractorId > 0L) {
                    event.addParameter("_contractor_id", String.valueOf(Helper.viewSession.contractorId));
                }

                if (Helper.viewSession.sourceUri != null) {
                    event.addParameter("_url", Helper.viewSession.sourceUri);
                }

                event.addParameter("_content_url", Helper.viewSession.contentUri);

                if (collectionId > 0L) {
                    event.addParameter("_collection_id", String.valueOf(collectionId));
                }

                if (viewSession.locationTitle != null) {
                    event.addParameter("_channel", viewSession.locationTitle);
                }

                sendEvent(event);

                // AdCounter.Logging runs only on non-TV devices and only when the start mode is
                // not 1.
                if (!Utils.isTV() && startMode != 1) {
                    AdCounter.Logging(context);
                }
            }
        }

        /**
         * Sends a time/measure event in which a negative total time omits _time and a null message
         * omits _message.
         */
        public static void timeMeasure(Context context, TypeOfMeasure type, TimeMeasure measure) {
            long timeStart = measure.getTotalTime();
            String message = measure.getMessage(type);
            TrackingEvent event = TrackingApi.createEvent(context, "time/measure");

            event.addParameter("_type", String.valueOf(type.value));
            if (timeStart >= 0L) {
                event.addParameter("_time", String.valueOf(timeStart));
            }

            if (message != null) {
                event.addParameter("_message", message);
            }

            sendEvent(event);
        }

        /**
         * Closes the current watch segment. Its whole seconds are added to the buffering counter.
         * Unless the end mode is 1100, the collected stalls are reported and the counter is
         * cleared, so with 1100 stall stats carry into the next segment. A segment under one
         * second sends no watch event. Otherwise a telecast/watch or channel/watch event is sent,
         * chosen by whether a telecast id is set.
         */
        public static void watch(Context context, int endMode) {
            Helper.viewSession.pauseCounting();
            long watchedTime = Helper.viewSession.getWatchedTime();
            Helper.bufferingCounter.addWatchedTime(watchedTime);
            if (endMode != 1100) {
                bufferingError(context, endMode);
                Helper.bufferingCounter.reset();
            }

            if (watchedTime != 0L) {
                // Clears counted time before the event is built, so a later watch or
                // createTrackingSession cannot report the same seconds twice.
                Helper.viewSession.reset();
                int playerType = Helper.viewSession.playerType;

                long contractorId = Helper.viewSession.contractorId;
                String sourceUri = Helper.viewSession.sourceUri;
                String contentUri = Helper.viewSession.contentUri;
                Integer currentProtocol = Helper.viewSession.currentProtocol;
                String screen = currentViewScreen;
                // Only the last decimal digit is sent, so 1000, 1100, 1200 and 1300 are all sent
                // as 0.
                endMode %= 10;
                if (currentTelecastId != null) {
                    long telecastId = currentTelecastId;
                    int viewMode = Helper.viewSession.viewMode;
                    int viewFrom = Helper.viewSession.viewFrom;
                    long collectionId = Helper.viewSession.collectionId;

                    TrackingEvent event = TrackingApi.createEvent(context, "telecast/watch");

                    event.addParameter("_telecast_id", String.valueOf(telecastId));
                    event.addParameter("_time", String.valueOf(watchedTime));
                    event.addParameter("_view_mode", String.valueOf(viewMode));
                    event.addParameter("_view_from", String.valueOf(viewFrom));
                    event.addParameter("_end_mode", String.valueOf(endMode));
                    event.addParameter("_view_screen", screen);
                    event.addParameter("_player", String.valueOf(playerType));

                    if (contractorId > 0L) {
                        event.addParameter("_contractor_id", String.valueOf(contractorId));
                    }

                    if (sourceUri != null) {
                        event.addParameter("_url", Helper.viewSession.sourceUri);
                    }

                    event.addParameter("_content_url", contentUri);

                    if (currentProtocol != null) {
                        event.addParameter("_protocol", String.valueOf(currentProtocol));
                    }

                    if (collectionId > 0L) {
                        event.addParameter("_collection_id", String.valueOf(collectionId));
                    }

                    if (viewSession.locationTitle != null) {
                        event.addParameter("_channel", viewSession.locationTitle);
                    }

                    sendEvent(event);
                } else {
                    // The session's own title takes precedence over the one given to channelStart.
                    String channelTitle = viewSession.locationTitle != null ? viewSession.locationTitle : currentChannelTitle;

                    long selectedChannelId = 0;

                    // A channel id is sent only when it is positive; null and non-positive ids
                    // leave out _channel_id.
                    if (currentChannelId != null && currentChannelId > 0) {
                        selectedChannelId = currentChannelId;
                    }

                    TrackingEvent event = TrackingApi.createEvent(context, "channel/watch");

                    event.addParameter("_channel", channelTitle);

                    if (contractorId > 0L) {
                        event.addParameter("_contractor_id", String.valueOf(contractorId));
                    }

                    event.addParameter("_view_screen", screen);
                    event.addParameter("_player", String.valueOf(playerType));
                    event.addParameter("_url", sourceUri);
                    event.addParameter("_content_url", contentUri);

                    if (selectedChannelId > 0) {
                        event.addParameter("_channel_id", String.valueOf(selectedChannelId));
                    }

                    if (currentProtocol != null) {
                        event.addParameter("_protocol", String.valueOf(currentProtocol));
                    }

                    event.addParameter("_time", String.valueOf(watchedTime));
                    sendEvent(event);
                }
            }
        }

        /**
         * Counts stalls longer than one second and their total length in milliseconds, together
         * with the watched seconds reported since the last reset.
         */
        private static final class BufferingCounter {
            int bufferingCount;
            long totalBufferingTimeMs;
            long totalPlayingContentTime;
            private long startBufferingTimeMs;

            void addWatchedTime(long time) {
                totalPlayingContentTime += time;
            }

            /**
             * The stall start time is not cleared, because startCountBuffering overwrites it
             * before the next stall is measured.
             */
            void reset() {
                bufferingCount = 0;
                totalBufferingTimeMs = 0L;
                totalPlayingContentTime = 0L;
            }

            void startCountBuffering() {
                startBufferingTimeMs = System.currentTimeMillis();
            }

            /**
             * A stall of one second or less is ignored, so 800 ms adds nothing while 1500 ms adds
             * one event and 1500 ms.
             */
            void stopCountBuffering() {
                long stopBufferingAt = System.currentTimeMillis();
                long wastedTimeMs = stopBufferingAt - startBufferingTimeMs;
                if (wastedTimeMs > 1000L) {
                    bufferingCount += 1;
                    totalBufferingTimeMs += wastedTimeMs;
                }
            }
        }

        /**
         * Accumulates watched time for one playback. playingStartTimeMs is 0 while paused and
         * holds the wall-clock start while counting, and each pause adds the elapsed span to
         * watchedTimeMs.
         */
        private static final class ViewSession {
            final int viewMode;

            int playerType;
            Integer startMode;
            String sourceUri;
            String contentUri;
            long contractorId;
            final Integer viewFrom;
            final long collectionId;
            /**
             * Defaults to 1 and is set to 2 for magnet content by createTrackingSession; watch
             * events send it as _protocol.
             */
            Integer currentProtocol = 1;
            int bitrate;
            private long playingStartTimeMs;
            private long watchedTimeMs;

            String locationTitle;

            private ViewSession() {
                this(0, null, null, 0L);
            }

            ViewSession(int viewMode, Integer viewFrom, Integer startMode, long collectionId) {
                this.viewMode = viewMode;
                this.startMode = startMode;
                this.viewFrom = viewFrom;
                this.collectionId = collectionId;
            }

            /**
             * Truncates to whole seconds, so 2999 ms reads as 2.
             */
            long getWatchedTime() {
                return watchedTimeMs / 1000L;
            }

            /**
             * Does nothing while already paused, so repeated pauses never add the same span twice.
             */
            void pauseCounting() {
                if (this.playingStartTimeMs > 0L) {
                    long stopPlayingAt = System.currentTimeMillis();
                    long playingTime = stopPlayingAt - this.playingStartTimeMs;
                    this.watchedTimeMs += playingTime;
                    this.playingStartTimeMs = 0L;
                }
            }

            void reset() {
                this.watchedTimeMs = 0L;
                this.playingStartTimeMs = 0L;
            }

            /**
             * Keeps the first start time while counting is already running, so repeated calls do
             * not drop time that is still being counted.
             */
            void startCounting() {
                if (this.playingStartTimeMs <= 0L) {
                    this.playingStartTimeMs = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Persistence used by the tracking thread: contains stops duplicates when an event is
     * re-posted, allEvents feeds each dispatch, and removeEvent runs after a response.
     */
    interface EventsStorage {
        void addEvent(TrackingEvent event);

        void removeEvent(TrackingEvent event);

        boolean contains(TrackingEvent event);

        List<TrackingEvent> allEvents();
    }
}
