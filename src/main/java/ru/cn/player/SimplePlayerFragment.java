/*
 * Plays either a live channel (on air) or a recorded telecast in the embedded player view. Five
 * cursor loaders over the TV content provider resolve what to play. Their results pass through
 * onLoadFinished into _playCurrentChannel or the telecast branch, then into setSource and
 * playSource, which runs a pre-roll through AdPlayController or starts the content. Shared fields
 * such as onAir, timeShiftOffset, startOverCorrection, stoppedPosition and the current telecast's
 * start and end feed the position, duration and seek math that PlayerController reads. A Handler
 * schedules checks for telecast boundaries, and StreamTimeshifter supplies sources for watching
 * behind live.
 */
package ru.cn.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.annimon.stream.Stream;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import ru.cn.ad.AdPlayController;
import ru.cn.ad.AdsManager;
import ru.cn.ad.ContentProgress;
import ru.cn.api.iptv.MediaLocation;
import ru.cn.api.medialocator.replies.Rip;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.peersay.controllers.DialogsRemoteController;
import ru.cn.peersay.controllers.PlayerRemoteController;
import ru.cn.player.controller.PlayerController;
import ru.cn.player.timeshift.StreamTimeshifter;
import ru.cn.statistics.TimeMeasure;
import ru.cn.statistics.TrackingApi;
import ru.cn.tw.settings.Preferences;
import ru.cn.tw.settings.UDPProxySettings;
import ru.cn.utils.KidsObject;
import ru.cn.utils.Logger;
import ru.cn.utils.Utils;

/**
 * Implements every control interface itself, so PlayerController, the remote controller, the ad
 * controller and the timeshifter all call back into this one object, which holds the playback
 * state in its fields.
 */
public class SimplePlayerFragment extends Fragment implements Handler.Callback, LoaderManager.LoaderCallbacks<Cursor>,
        AdPlayController.Listener, ContentProgress, PlayerRemoteController.IRemotePlayer, PlayerController.MediaPlayerControl, StreamTimeshifter.Callback {
    /**
     * Smallest offset behind live, in seconds, that seekTo keeps: 60 on TV builds, 15 elsewhere. A
     * seek that lands closer to live is snapped either to this value or to live (0).
     */
    private final int MINIMUM_TIME_SHIFT_OFFSET = Utils.isTV() ? 60 : 15;

    /**
     * Created in onViewCreated over the same player view, so ads and content share one surface.
     */
    protected AdPlayController adController;
    protected ViewGroup adsControlContainer;
    protected String currentChannelTitle;
    /**
     * Start of the current telecast. It is set only when loader 2 returns info for
     * currentTelecastId, and it is cleared whenever the telecast id changes. Live position,
     * duration and seek math need it to be non-null.
     */
    protected Calendar currentTelecastDate;
    /**
     * Whether playSource runs a pre-roll first. Each playChannel and playTelecast call sets it,
     * and it is ignored while a cast session exists.
     */
    protected boolean needPlayAd;

    /**
     * Bound to handleMessage. Message 0 reloads channel info, message 1 looks up the telecast at
     * the shifted time, and message 2 shows the buffering spinner.
     */
    private Handler mHandler;
    /**
     * Application context taken in onAttach, used for preferences, loaders and tracking, so it
     * does not hold the activity.
     */
    private Context context;
    protected SimplePlayer playerView;
    private PlayerController playerController;
    private PlayerRemoteController remoteController;
    protected SimplePlayerFragmentListener listener;
    private ProgressBar progressBar;

    /**
     * True between onAdStart and onResumeContent. It decides whether onResumeContent must first
     * unwind the ad UI.
     */
    protected boolean playingAd = false;
    /**
     * Set when an ad starts while resumed, or when an ad break begins. Content then starts once
     * the ad ends, or stop() unwinds the ad first.
     */
    private boolean continuePlaybackAfterAd = false;
    /**
     * True for a live channel and false for a recorded telecast. It chooses between wall-clock
     * position math and the player's own position and duration.
     */
    private boolean onAir = false;
    /**
     * Set when loader 4 returns no locations before the telecast's start is known. Loader 2 then
     * makes the play-live or no-location decision once the times arrive.
     */
    private boolean waitingTelecastInfoWithoutLocations;

    private long contractorId;
    private long locationTerritoryId;
    private long currentChannelCnId;
    /**
     * -1 means no telecast. A positive id makes _setTelecastId restart loader 2.
     */
    private long currentTelecastId = -1;
    /**
     * Start plus duration of the current telecast, and null together with currentTelecastDate.
     */
    private Calendar currentTelecastEnd;

    /**
     * Raw has-schedule column from channel info. Value 1 switches PLAYING tracking to telecast
     * starts and lets on-air playback follow the channel's current telecast.
     */
    private int hasSchedule = 0;
    /**
     * True when any location of the current channel supports timeshift. Together with onAir it
     * routes seekTo, pause and play through live offsets instead of the player.
     */
    private boolean hasTimeshift = false;
    /**
     * How many seconds behind live the on-air stream plays. 0 means live.
     */
    private int timeShiftOffset = 0;
    /**
     * Milliseconds subtracted from live positions after a start-over. It is set in onSeekCompleted
     * and reset whenever a channel starts live.
     */
    private long startOverCorrection = 0;
    /**
     * Position in ms to resume from. On air, a positive value overrides the computed live
     * position, and _playContent seeks to it after the next source starts.
     */
    private int stoppedPosition;

    /**
     * Locations for the current channel in provider order. Null means loader 1 must load them
     * again. Clearing happens on a channel change and in restartCurrentLocation.
     */
    private List<MediaLocation> channelLocations;
    /**
     * Index of the location being tried. onError advances it on failure, and live restarts reset
     * it to 0.
     */
    private int channelLocationsCurrentItem = 0;

    /**
     * Source URI, aspect ratio and crop are set together by setSource and applied in _playContent.
     */
    private String currentSource;
    private float aspectRatio;
    private int cropX;
    private int cropY;

    /**
     * Measures how long content takes to load. It is started in _playContent, continued across
     * fallback sources, and reported and cleared on the first PLAYING or on a final error.
     */
    private TimeMeasure timeMeasure;

    private boolean isPorno;
    private boolean isIntersections;

    /**
     * Built in _playCurrentChannel for the first location that has timeshift. Its onSeekCompleted
     * and onSeekFailed callbacks bring new sources back here.
     */
    private StreamTimeshifter timeshifter;

    /**
     * Non-null while casting. Pre-rolls are skipped, and the session is passed on to the player
     * view.
     */
    private CastSession castSession;

    /**
     * Receives playback, channel, telecast, ad and video-size events from this fragment.
     */
    public interface SimplePlayerFragmentListener {
        void playing(boolean playing);

        void onTelecastInfoLoaded(String title, String description);

        void onChannelInfoLoaded(long cnId, String title, boolean favourite, int number, boolean denied);

        void adStarted();

        void adStopped();

        void hasSchedule(boolean hasSchedule);

        void telecastChanged(long telecastId);

        void contractorChanged(long contractorId);

        void channelChanged(long cnId);

        void videoSizeChanged(int width, int height);

        void minimize();
    }

    /**
     * Turns player state changes, errors, buffering and completion into UI updates, tracking
     * events and fallback attempts. onAdBreak removes it from the player during ads and
     * onResumeContent adds it back.
     */
    private SimplePlayer.SimplePlayerListener playerCallbacks = new SimplePlayer.SimplePlayerListener() {
        @Override
        public void stateChanged(AbstractMediaPlayer.PlayerState state) {
            switch (state) {
                case PLAYING: {
                    playerController.setAlwaysShow(false);
                    // Mid-roll presentation is enabled only for recorded content, and progress
                    // comes from this fragment's ContentProgress methods.
                    adController.setMiddleRollPresentingMode(!onAir);
                    adController.setContentProgress(SimplePlayerFragment.this);

                    // A channel with a schedule (value 1) reports a telecast start. Any other
                    // value reports a channel start with the title.
                    if (hasSchedule == 1) {
                        TrackingApi.Helper.telecastStart(context, currentTelecastId, playerView.getPlayerType());
                    } else {
                        TrackingApi.Helper.channelStart(context, currentChannelCnId, currentChannelTitle, playerView.getPlayerType());
                    }
                    // Loading time is reported once per source and then cleared, so later PLAYING
                    // states, such as after a pause, do not report it again.
                    if (timeMeasure != null) {
                        timeMeasure.measureEnd();
                        TrackingApi.Helper.timeMeasure(context, TrackingApi.TypeOfMeasure.TIME_OF_CONTENT_LOADING, timeMeasure);
                        timeMeasure = null;
                    }
                    // Marks that this source has played. From now on onError skips its retry logic
                    // for this source.
                    isInPlayingState = true;
                    playing(true);

                    // Type 105 is the one onCastConnectionSuccess sets. While casting, the
                    // controls stay pinned.
                    if (playerView.getPlayerType() == 105) {
                        playerController.setAlwaysShow(true);
                        showPlayerControlIfMaximize();
                    }
                }
                break;
                case PAUSED:
                    // Pausing pins the controls on screen.
                    playerController.setAlwaysShow(true);
                    playerController.show();

                    TrackingApi.Helper.watch(context, 1100);
                    playing(false);
                    break;
                case LOADED:
                    // Loaded content lets the controls hide again and removes the spinner.
                    playerController.setAlwaysShow(false);
                    progressBar.setVisibility(View.GONE);
                    break;
                case LOADING:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case STOPPED:
                    // Drops a spinner that startBuffering scheduled but that has not shown yet.
                    mHandler.removeMessages(2);
                    // Stops mid-roll progress tracking for stopped content.
                    adController.setContentProgress(null);
                    playerController.setAlwaysShow(true);
                    showPlayerControlIfMaximize();

                    TrackingApi.Helper.watch(context, 1000);
                    playing(false);
                    break;
            }

            // The controller is set from outside through setMediaController and may still be null.
            if (playerController != null) {
                playerController.updateControls();
            }

            if (remoteController != null) {
                remoteController.onStateChanged(context, state);
            }
        }

        @Override
        public void onError(int what, int extra) {
            playing(false);
            progressBar.setVisibility(View.GONE);
            TrackingApi.Helper.watch(context, 1200);
            TrackingApi.Helper.playbackError(context, isInPlayingState, what, extra, currentChannelCnId, currentChannelTitle, currentTelecastId);

            // Retries happen only when the source failed before it ever reached PLAYING.
            if (!isInPlayingState) {
                // Error code 5 retries the same source with player type 0 and returns. Code 0
                // resets the type to -1 and continues to the location fallback.
                if (what == 5) {
                    playerView.setPlayerType(0);
                    playSource();
                    return;
                } else if (what == 0) {
                    playerView.setPlayerType(-1);
                }

                // Example with three locations: if item 0 fails, item 1 is tried, and if that
                // fails, item 2. If item 2 fails too, or if an item reached this way is denied,
                // control falls through to stop and the error dialog.
                if (onAir) { // try to play other location
                    // Locations are not known, so they are reloaded through loader 1 and playback
                    // retries from there.
                    if (channelLocations == null) {
                        _playCurrentChannel();
                        return;
                    } else if (channelLocationsCurrentItem < channelLocations.size() - 1) {
                        channelLocationsCurrentItem++;

                        if (channelLocations.get(channelLocationsCurrentItem).mAccess != MediaLocation.Access.denied) {
                            _playCurrentChannel();
                            return;
                        }
                    }
                }
            }

            // Reached once no retry applies: playback stops and the user sees the error.
            stop();

            showErrorDialog(extra, what);

            // The failed load still reports its measured time, once.
            if (timeMeasure != null) {
                timeMeasure.measureEnd();
                TrackingApi.Helper.timeMeasure(context, TrackingApi.TypeOfMeasure.TIME_OF_CONTENT_LOADING, timeMeasure);
                timeMeasure = null;
            }
            // Leaves the type at -1, the same value playChannel and playTelecast set before they
            // start a source.
            playerView.setPlayerType(-1);
        }

        @Override
        public void videoSizeChanged(int width, int height) {
            if (listener != null) {
                listener.videoSizeChanged(width, height);
            }
        }

        @Override
        public void startBuffering() {
            // The spinner appears only if buffering lasts longer than 500 ms. endBuffering and
            // STOPPED remove message 2 before that.
            mHandler.sendEmptyMessageDelayed(2, 500);
            TrackingApi.Helper.playbackBuffering(true, playerView.getState() == AbstractMediaPlayer.PlayerState.PLAYING);
        }

        @Override
        public void endBuffering() {
            progressBar.setVisibility(View.GONE);
            mHandler.removeMessages(2);
            TrackingApi.Helper.playbackBuffering(false, playerView.getState() == AbstractMediaPlayer.PlayerState.PLAYING);
        }

        @Override
        public void qualityChanged(int quality) {
            TrackingApi.Helper.qualityChanged(context, quality);
        }

        @Override
        public void onComplete() {
            // Completion with more than 30 s left, by this fragment's own duration and position,
            // is reported as premature. Example: duration 3,600,000 ms and position 3,500,000 ms
            // leave 100 s.
            if (getDuration() - getCurrentPosition() > 30 * 1000) {
                String location = "uri=" + currentSource;

                TrackingApi.Helper.error(context, TrackingApi.ErrorCode.UNKNOWN_ERROR, "PrematureCompletionError", 1100, location);
            }

            TrackingApi.Helper.watch(context, 1001);

            // The controller decides what follows finished content.
            if (playerController != null) {
                playerController.contentCompleted();
            }
        }
    };

    // The Callback object that will listen to Cast session events.
    private Cast.Listener castListener = new Cast.Listener() {
        @Override
        public void onApplicationDisconnected(int errorCode) {
            // Disconnection always switches the tracked view screen back to "0", the value
            // onCastDisconnect also sets.
            TrackingApi.Helper.setCurrentViewScreen("0");

            // A non-zero code shows the Google Play services error dialog when the fragment is
            // attached. Code 2002 is not sent to error tracking.
            if (errorCode != 0) {
                if (isAdded()) {
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode, 2).show();
                }

                if (errorCode != 2002) {
                    TrackingApi.Helper.error(context, TrackingApi.ErrorCode.UNKNOWN_ERROR, "ChromecastConnectionError", errorCode, null);
                }
            }
        }
    };

    /**
     * True once the current source reached PLAYING. setSource resets it for each new source.
     */
    private boolean isInPlayingState;

    public SimplePlayerFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the application context, not the activity.
        this.context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before any view or loader callback can post messages.
        mHandler = new Handler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_player_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        playerView = view.findViewById(R.id.player);
        // Content callbacks are registered now and detached again only during ad breaks.
        playerView.addListener(playerCallbacks);

        progressBar = view.findViewById(R.id.progress_bar);

        adsControlContainer = view.findViewById(R.id.ima_container);
        // The ad overlay is drawn inside ima_container.
        adController = new AdPlayController(context, playerView, adsControlContainer);

        // After recreation, restores ids and offsets, then restarts from the saved
        // stoppedPosition: a telecast when not on air, a channel otherwise.
        if (savedInstanceState != null) {
            stoppedPosition = savedInstanceState.getInt("stoppedPosition");
            // Each setter restarts its own loader (2 for the telecast, 0 for the channel) when the
            // restored id differs.
            _setTelecastId(savedInstanceState.getLong("currentTelecastId"));
            _setChannelId(savedInstanceState.getLong("currentChannelCnId"));
            timeShiftOffset = savedInstanceState.getInt("timeShiftOffset");
            startOverCorrection = savedInstanceState.getLong("startOverCorrection");
            onAir = savedInstanceState.getBoolean("onAir");
            hasTimeshift = savedInstanceState.getBoolean("hasTimeshift");

            // Tracking session parameters are stored in the same bundle by onSaveInstanceState.
            TrackingApi.Helper.restoreSessionParams(savedInstanceState);

            if (!onAir) {
                if (currentTelecastId > 0) {
                    _playCurrentTelecast();
                }
            } else if (currentChannelCnId > 0) {
                _playCurrentChannel();
            }
        }
    }

    /**
     * Maps loader ids to provider URIs: 0 channel info, 1 channel locations, 2 telecast by id, 3
     * telecast on a channel at a time, 4 telecast locations. A missing bundle or a zero channel id
     * leaves the URI null and makes the method throw.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = null;
        switch (id) {
            case 0:
                if (args != null) {
                    long cnId = args.getLong("cnId");

                    if (cnId != 0) {
                        uri = TvContentProviderContract.channel(cnId);
                    }
                }
                break;
            case 1:
                if (args != null) {
                    long cnId = args.getLong("cnId");

                    if (cnId != 0) {
                        uri = TvContentProviderContract.channelLocations(cnId);
                    }
                }
                break;
            case 2:
                assert args != null;
                uri = TvContentProviderContract.telecastUri(args.getLong("telecastId"));
                break;
            case 3:
                // Time is in seconds since the epoch, built in handleMessage from the current time
                // minus timeShiftOffset.
                long time = args.getLong("time");
                uri = TvContentProviderContract.telecastUriByTime(args.getLong("cnId"), time);
                break;
            case 4:
                if (args != null) {
                    uri = TvContentProviderContract.telecastLocationsUri(args.getLong("telecastId"));
                }
                break;
        }
        if (uri == null) {
            throw new IllegalArgumentException("No uri for loader " + id);
        }

        Log.d("SimplePlayerFragment", "Create loader " + id + " for uri " + uri);
        // Every loader queries the full URI without projection, selection or sort, and the column
        // layout comes from the provider.
        return new CursorLoader(context, uri, null, null, null, null);
    }

    /**
     * Dispatches loader results. Branches change ids, which restart other loaders, so results
     * arrive as a chain: channel info leads to telecast info, and locations lead to playback.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();
        Log.d("SimplePlayerFragment", "Loader finished " + loaderId);
        switch (loaderId) {
            case 0:
                Log.d("SimplePlayerFragment", "load channel info");
                if (data.getCount() > 0) {
                    // The provider must return a ChannelCursor inside the loader's CursorWrapper;
                    // any other cursor type makes this cast throw ClassCastException.
                    ChannelCursor channelCursor = (ChannelCursor) ((CursorWrapper) data).getWrappedCursor();
                    channelCursor.moveToFirst();

                    long cnId = channelCursor.getCnId();
                    boolean favorite = channelCursor.getFavourite() == 1;
                    currentChannelTitle = channelCursor.getTitle();
                    isPorno = channelCursor.getIsPorno() == 1;
                    hasSchedule = channelCursor.getHasSchedule();
                    isIntersections = channelCursor.getIsIntersections() == 1;
                    int denied = channelCursor.getIsDenied();
                    int number = channelCursor.getNumber();

                    // Adult and intersection channels are never stored as the last or previous
                    // channel.
                    if (!isPorno && !isIntersections) {
                        saveLastChannel(cnId);
                    }

                    // Listeners see the channel info before _setChannelId can report a channel
                    // change.
                    channelInfoLoaded(cnId, currentChannelTitle, favorite, number, denied == 1, isIntersections);
                    _setChannelId(cnId);
                    listener.hasSchedule(hasSchedule == 1);

                    // Only live, unshifted viewing of a scheduled channel follows the channel's
                    // current telecast. If that telecast is already current, the next boundary
                    // check is scheduled; otherwise setting it loads its info.
                    if (hasSchedule == 1 && onAir && timeShiftOffset == 0) {
                        long telecastId = channelCursor.getCurrentTelecastId();
                        if (telecastId == currentTelecastId) {
                            waitForTelecastChange();
                        }
                        _setTelecastId(telecastId);
                    }
                }
                break;
            case 1:
                Log.d("SimplePlayerFragment", "load channel location");

                if (data.getCount() > 0) {
                    data.moveToFirst();

                    MediaLocation location;
                    // Rebuilding the list resets timeshift availability and restarts from the
                    // first location.
                    hasTimeshift = false;
                    channelLocations = new ArrayList<>();
                    channelLocationsCurrentItem = 0;

                    while (!data.isAfterLast()) {
                        long cnId = data.getLong(data.getColumnIndex("_id"));
                        String title = data.getString(data.getColumnIndex("title"));
                        String uri = data.getString(data.getColumnIndex("location"));
                        int hasTimeshiftValue = data.getInt(data.getColumnIndex("has_timeshift"));
                        int locationCropX = data.getInt(data.getColumnIndex("crop_x"));
                        int locationCropY = data.getInt(data.getColumnIndex("crop_y"));
                        float aspectW = data.getFloat(data.getColumnIndex("aspect_w"));
                        float aspectH = data.getFloat(data.getColumnIndex("aspect_h"));

                        location = new MediaLocation(uri);
                        location.channelId = cnId;
                        location.title = title;
                        location.hasTimeshift = hasTimeshiftValue == 1;
                        location.cropX = locationCropX;
                        location.cropY = locationCropY;
                        location.territoryId = data.getLong(data.getColumnIndex("territory_id"));
                        location.contractorId = data.getLong(data.getColumnIndex("contractor_id"));
                        location.aspectW = aspectW;
                        location.aspectH = aspectH;
                        location.sourceUri = data.getString(data.getColumnIndex("source_uri"));
                        // The access text must match a MediaLocation.Access constant, or valueOf
                        // throws IllegalArgumentException.
                        location.mAccess = MediaLocation.Access.valueOf(data.getString(data.getColumnIndex("access")));
                        location.allowedTill = data.getInt(data.getColumnIndex("allowed-till"));

                        // Each location keeps its own ad tags, which _playCurrentChannel passes to
                        // the ad controller.
                        location.adTags = parseAdTags(data);

                        channelLocations.add(location);
                        Log.i("SimplePlayerFragment", "Receive new location " + location.mType.toString() + " " + uri + " "
                                + location.hasTimeshift + " " + locationCropX + "%:" + locationCropY + "% territory: " + location.territoryId);

                        // One location with timeshift is enough to enable live seeking for the
                        // channel.
                        if (location.hasTimeshift) {
                            hasTimeshift = true;
                        }

                        data.moveToNext();
                    }
                    // Only the first location's access decides whether the channel counts as
                    // denied.
                    boolean denied = channelLocations.get(0).mAccess == MediaLocation.Access.denied;

                    // If access is allowed and nothing is playing yet, the first location is
                    // started; a source that is already playing is left alone when locations
                    // reload.
                    if (denied) {
                        progressBar.setVisibility(View.GONE);
                        loadDeniedLocation(currentChannelCnId, channelLocations.get(0).contractorId);
                    } else if (!isPlaying()) {
                        _playCurrentChannel();
                    }
                }
                // Location cursors are closed here after use.
                data.close();
                break;
            case 2:
                Log.i("SimplePlayerFragment", "load telecast info");
                if (data.getCount() > 0) {
                    data.moveToFirst();

                    // Telecast details come as JSON in the data column.
                    Telecast telecast = Telecast.fromJson(data.getString(data.getColumnIndex("data")));
                    long cnId = telecast.channel.channelId;

                    // If the telecast belongs to another channel, this reloads channel info for
                    // it.
                    _setChannelId(cnId);
                    // Times are taken only when the result still matches the current telecast.
                    // Example: duration 1800 s puts the end 1,800,000 ms after the start.
                    if (telecast.id == currentTelecastId) {
                        currentTelecastDate = telecast.date.toCalendar();
                        long telecastEnd = currentTelecastDate.getTimeInMillis() + telecast.duration * 1000L;
                        currentTelecastEnd = Utils.getCalendar(new Date(telecastEnd));
                    }

                    adController.setMetaTags(telecast.adTags);

                    telecastInfoLoaded(telecast);

                    // Resolves a decision that loader 4 deferred. If the current time falls inside
                    // the telecast, the channel plays live; otherwise the no-location dialog is
                    // shown.
                    if (waitingTelecastInfoWithoutLocations) {
                        waitingTelecastInfoWithoutLocations = false;
                        Calendar cal = Calendar.getInstance();

                        if (cal.after(currentTelecastDate) && cal.before(currentTelecastEnd)) {
                            playChannel(currentChannelCnId);
                        } else {
                            loadTelecastWithoutLocation(currentChannelCnId, contractorId);
                        }
                    }

                    // Live viewing of this telecast's own channel schedules the next boundary
                    // check from the new end time.
                    if (currentChannelCnId == cnId && onAir) {
                        waitForTelecastChange();
                    }
                }
                break;
            case 3:
                Log.d("SimplePlayerFragment", "load telecast info by time");
                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();

                    Telecast telecast = Telecast.fromJson(data.getString(data.getColumnIndex("data")));
                    // A different telecast at the shifted time becomes the current one. The same
                    // telecast means the boundary has not been crossed yet, so the check is
                    // scheduled again.
                    if (telecast.id != currentTelecastId) {
                        adController.setMetaTags(telecast.adTags);
                        _setTelecastId(telecast.id);
                    } else {
                        waitForTelecastChange();
                    }
                }
                break;
            case 4:
                Log.d("SimplePlayerFragment", "load telecast location");
                if (data.getCount() > 0) {
                    data.moveToFirst();

                    String uri = data.getString(data.getColumnIndex("location"));
                    // The contractor of the telecast source is published to the listener through
                    // _setContractorId.
                    long contractorId = data.getLong(data.getColumnIndex("contractor_id"));
                    String statusName = data.getString(data.getColumnIndex("status"));

                    _setContractorId(contractorId);

                    // The status text must match a Rip.RipStatus constant, or valueOf throws.
                    Rip.RipStatus status = Rip.RipStatus.valueOf(statusName);

                    boolean denied = status == Rip.RipStatus.ACCESS_DENIED;

                    if (denied) {
                        Log.d("SimplePlayerFragment", "denied telecast");
                        loadDeniedLocation(currentChannelCnId, contractorId);
                    } else {
                        // Clearing the measurement makes _playContent start a fresh one for this
                        // source.
                        timeMeasure = null;

                        // Type 0 marks a recorded telecast session; channels use 1 and timeshifted
                        // streams 2.
                        TrackingApi.Helper.createTrackingSession(context, 0, contractorId, null, uri);

                        // Ad tags come from the location row and replace any set earlier from
                        // telecast info.
                        adController.setMetaTags(parseAdTags(data));

                        // Telecasts use the one-argument setSource: aspect 0 and crop 100 by 100.
                        setSource(uri);

                        playSource();
                    }
                } else if (currentTelecastDate != null) {
                    // No locations, but the telecast times are known: a telecast airing now is
                    // played from the live channel, and anything else shows the no-location
                    // dialog.
                    Calendar cal = Calendar.getInstance();

                    if (cal.after(currentTelecastDate) && cal.before(currentTelecastEnd)) {
                        playChannel(currentChannelCnId);
                    } else {
                        loadTelecastWithoutLocation(currentChannelCnId, contractorId);
                    }
                } else {
                    // Times are not known yet, so the loader 2 result makes the decision later.
                    waitingTelecastInfoWithoutLocations = true;
                }
                data.close();
                break;
        }
    }

    /**
     * Splits the comma-separated ad_tags column into ids. An empty string gives an empty list, and
     * "12,7" gives [12, 7]. Any part that is not a number throws NumberFormatException.
     */
    private List<Long> parseAdTags(Cursor data) {
        String adTagsString = data.getString(data.getColumnIndex("ad_tags"));

        if (adTagsString.isEmpty()) {
            return new ArrayList<>();
        }

        return Stream.of(adTagsString.split(",")).map(Long::valueOf).toList();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d("SimplePlayerFragment", "Loader reset " + loader.getId());
    }

    /**
     * Runs the delayed messages. Unknown ids return false, so the Handler uses its own handling.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Ignored once the fragment has no activity.
                if (getActivity() != null) {
                    Bundle args = msg.peekData();
                    if (args != null) {
                        long cnId = args.getLong("cnId");

                        if (cnId != 0) {
                            getLoaderManager().restartLoader(0, args, this);
                        }
                    }
                }
                break;
            case 1:
                if (getActivity() != null) {
                    Bundle args = msg.peekData();
                    if (args != null) {
                        long cnId = args.getLong("cnId");
                        // The time lookup applies only while shifted on air. Example: offset 600
                        // looks up what was airing ten minutes before now, which may be the next
                        // telecast the viewer reaches.
                        if (cnId != 0 && onAir && timeShiftOffset > 0) {
                            Calendar now = Utils.getCalendar();
                            long time = now.getTimeInMillis() / 1000 - timeShiftOffset;

                            LoaderManager lm = getLoaderManager();

                            Bundle timeshiftArgs = new Bundle();
                            timeshiftArgs.putLong("cnId", cnId);
                            timeshiftArgs.putLong("time", time);

                            lm.restartLoader(3, timeshiftArgs, this);
                        } else {
                            Log.e("SimplePlayerFragment", "Something goes wrong with timeshift timer " +
                                    "id=" + cnId + " air=" + onAir + " offset=" + timeShiftOffset);
                        }
                    }
                }
                break;
            case 2:
                // Posted 500 ms after buffering starts, unless endBuffering removed it first.
                progressBar.setVisibility(View.VISIBLE);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Saves everything onViewCreated restores. Tracking session parameters go into the same
     * bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("stoppedPosition", stoppedPosition);
        outState.putLong("currentTelecastId", currentTelecastId);
        outState.putLong("currentChannelCnId", currentChannelCnId);
        outState.putInt("timeShiftOffset", timeShiftOffset);
        outState.putLong("startOverCorrection", startOverCorrection);
        outState.putBoolean("onAir", onAir);
        outState.putBoolean("hasTimeshift", hasTimeshift);

        TrackingApi.Helper.saveSessionParams(outState);
    }

    @Override
    public void onResume() {
        // The player resumes only when the ad controller reports that it is ready.
        if (adController.isReady()) {
            playerView.resume();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // While casting (type 105) playback goes on. Otherwise the player pauses, the position is
        // remembered for a later seek, and timeshift requests are cancelled.
        if (playerView.getPlayerType() != 105) {
            playerView.pause();
            stoppedPosition = getCurrentPosition();

            if (timeshifter != null) {
                timeshifter.cancelRequests();
            }
        }

        // Drops pending telecast-boundary checks while paused.
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Local playback stops here unless it is casting.
        if (playerView.getPlayerType() != 105) {
            stop();
        }

        super.onStop();
    }

    /**
     * Zoom applies only in user fit mode, and the result is saved per channel.
     */
    public void zoomIn() {
        if (playerView.getFitMode() == SimplePlayer.FitMode.FIT_TO_USER) {
            playerView.zoomIn();
            _saveFitMode();
        }
    }

    public void zoomOut() {
        if (playerView.getFitMode() == SimplePlayer.FitMode.FIT_TO_USER) {
            playerView.zoomOut();
            _saveFitMode();
        }
    }

    /**
     * Maps the scaling_level preference: 0 fits height, 1 fits width, 2 fits size. Any other value
     * falls back to height.
     */
    protected SimplePlayer.FitMode getDefaultFitMode(Context context) {
        SimplePlayer.FitMode fitMode;

        switch (Preferences.getInt(context, "scaling_level")) {
            case 0:
                fitMode = SimplePlayer.FitMode.FIT_TO_HEIGHT;
                break;
            case 1:
                fitMode = SimplePlayer.FitMode.FIT_TO_WIDTH;
                break;
            case 2:
                fitMode = SimplePlayer.FitMode.FIT_TO_SIZE;
                break;
            default:
                fitMode = SimplePlayer.FitMode.FIT_TO_HEIGHT;
        }

        return fitMode;
    }

    /**
     * Stores the fit mode under the channel id in its own preferences file. User mode also stores
     * a float under "<id>_zoom". Nothing is saved before a channel id is known.
     */
    private void _saveFitMode() {
        if (currentChannelCnId != 0) {
            SharedPreferences.Editor edit = context.getSharedPreferences("SimplePlayerFragment_fitMode", 0).edit();

            SimplePlayer.FitMode fitMode = playerView.getFitMode();
            edit.putString(String.valueOf(currentChannelCnId), fitMode.toString());

            if (fitMode == SimplePlayer.FitMode.FIT_TO_USER) {
                float zoom = playerView.getUserZoom();
                edit.putFloat(String.valueOf(currentChannelCnId) + "_zoom", zoom);
            }

            edit.apply();
        }
    }

    /**
     * Restores the per-channel fit mode and zoom. Without stored values it uses the
     * preference-based mode and zoom 1.0.
     */
    private void _loadFitMode() {
        if (currentChannelCnId != 0) {

            SharedPreferences pref = context.getSharedPreferences("SimplePlayerFragment_fitMode", 0);

            SimplePlayer.FitMode fitMode = getDefaultFitMode(context);
            String fitModeString = pref.getString(String.valueOf(currentChannelCnId), null);

            if (fitModeString != null) {
                try {
                    fitMode = SimplePlayer.FitMode.valueOf(fitModeString);
                } catch (Exception e) {
                    // A stored name that is not a FitMode constant keeps the default, except
                    // "NONE", which maps to FIT_TO_USER.
                    Log.e("SimplePlayerFragment", "Unsupported fit-mode", e);
                    if ("NONE".equals(fitModeString)) {
                        fitMode = SimplePlayer.FitMode.FIT_TO_USER;
                    }
                }
            }

            float zoom = pref.getFloat(String.valueOf(currentChannelCnId) + "_zoom", 1.0f);

            playerView.setFitMode(fitMode);
            playerView.setZoom(zoom);
        }
    }

    public SimplePlayer.FitMode getFitMode() {
        return playerView.getFitMode();
    }

    /**
     * Returns whether the mode changed. An unchanged mode is not saved again.
     */
    public boolean setFitMode(SimplePlayer.FitMode fitMode) {
        boolean changed = false;

        if (playerView.getFitMode() != fitMode) {
            changed = true;

            playerView.setFitMode(fitMode);
            _saveFitMode();
        }

        return changed;
    }

    /**
     * Binds the controller to this fragment and pushes the current telecast, plus the channel on
     * TV builds.
     */
    public void setMediaController(PlayerController mediaController) {
        playerController = mediaController;

        if (playerController != null) {
            playerController.setMediaPlayer(this);
            playerController.setTelecast(currentTelecastId);

            if (Utils.isTV()) {
                playerController.setChannel(currentChannelCnId);
            }
        }
    }

    public void setRemoteController(PlayerRemoteController remotePlayer) {
        remoteController = remotePlayer;
    }

    public void setListener(SimplePlayerFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Remembers the position and stops local playback while the cast connection is being made.
     */
    protected void onCastConnectionInProgress() {
        stoppedPosition = getCurrentPosition();
        stop();
        progressBar.setVisibility(View.GONE);
        playerController.hide();
    }

    /**
     * Moves an existing source to the cast player type (105) and replays it when visible.
     * stoppedPosition from onCastConnectionInProgress makes _playContent seek there.
     */
    protected void onCastConnectionSuccess(String sessionId) {
        TrackingApi.Helper.setCurrentViewScreen("1");

        if (currentSource != null) {
            playerView.setPlayerType(105);
            if (isVisible()) {
                playSource();
            }
        }
    }

    /**
     * Returns to local playback, starting from the first location and keeping the position reached
     * on the cast device.
     */
    protected void onCastDisconnect() {
        TrackingApi.Helper.setCurrentViewScreen("0");

        if (currentSource != null) {
            channelLocationsCurrentItem = 0;
            stoppedPosition = getCurrentPosition();
            playerView.setPlayerType(-1);

            if (isVisible()) {
                playSource();
            }
        }
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void showPlayerControlIfMaximize() {
    }

    /**
     * The intersections flag is passed to subclasses only; the listener gets the other fields.
     */
    protected void channelInfoLoaded(long cnId, String title, boolean favorite, int number, boolean denied, boolean intersections) {
        if (listener != null) {
            listener.onChannelInfoLoaded(cnId, title, favorite, number, denied);
        }
    }

    /**
     * Empty hook for subclasses, called when access to a channel or telecast is denied.
     */
    protected void loadDeniedLocation(long cnId, long contractorId) {
    }

    protected void telecastInfoLoaded(Telecast telecast) {
        if (listener != null) {
            listener.onTelecastInfoLoaded(telecast.title, telecast.description);
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, and only when the player view is attached to a
     * window. It also registers the dialog with the remote dialogs controller, so either side can
     * dismiss it.
     */
    private void showErrorDialog(int extra, int what) {
        if (playerView.getWindowToken() == null) return;

        String errorMessage = PlaybackErrors.errorMessage(getContext(), extra, what);
        final String message = getString(android.R.string.VideoView_error_text_unknown) + errorMessage;

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogsRemoteController.sharedInstance().onDialogDismiss(getActivity(), "player_error");
                    }
                })
                .setCancelable(false)
                .show();

        DialogsRemoteController.sharedInstance().registerDialog(getActivity(), "player_error", "", message,
                Arrays.asList(getString(R.string.button_ok)), new DialogsRemoteController.DismissListener() {
                    @Override
                    public void onDismissed(int answerId) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Explains why a telecast cannot play. A non-positive id gives "not found", a telecast that
     * has not started yet gives the preview message, and any other case gives the general info
     * message. The dialog is registered for remote dismissal like showErrorDialog.
     */
    protected void loadTelecastWithoutLocation(long telecastId, long contractorId) {
        if (playerView.getWindowToken() == null) return;

        int text;
        progressBar.setVisibility(View.GONE);
        playerController.show();

        if (telecastId <= 0) {
            text = R.string.player_error_not_found;
        } else {
            text = R.string.player_error_info;

            Calendar cal = Calendar.getInstance();
            if (currentTelecastDate != null && cal.before(currentTelecastDate)) {
                text = R.string.player_error_preview;
            }
        }

        final String message = getString(text);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogsRemoteController.sharedInstance().onDialogDismiss(getActivity(), "content_error");
                    }
                })
                .setCancelable(false)
                .show();

        DialogsRemoteController.sharedInstance().registerDialog(getActivity(), "content_error", "", message,
                Arrays.asList(getString(R.string.button_ok)), new DialogsRemoteController.DismissListener() {
                    @Override
                    public void onDismissed(int answerId) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Resumes a paused player. If the player is stopped, it restarts the current channel or
     * telecast without a pre-roll.
     */
    @Override
    public void play() {
        AbstractMediaPlayer.PlayerState state = playerView.getState();

        if (state == AbstractMediaPlayer.PlayerState.PAUSED) {
            if (hasTimeshift && onAir) {
                // seekTo turns the remembered position into an offset. Example: a two-minute pause
                // on air leaves the live point 120 s further ahead, so the offset grows by 120 s
                // and the timeshifter fetches that stream.
                seekTo(getCurrentPosition());
            }

            playerView.resume();
        } else if (state != AbstractMediaPlayer.PlayerState.PLAYING) {
            if (onAir && currentChannelCnId != 0) {
                playChannel(currentChannelCnId, false);
            } else if (!onAir && currentTelecastId > 0) {
                playTelecast(currentTelecastId, false, playerController.automaticTransition);
            }
        }
    }

    /**
     * Remembers where a shifted live stream stopped, so play() can resume from there instead of
     * from live.
     */
    @Override
    public void pause() {
        playerView.pause();

        if (onAir && hasTimeshift) {
            stoppedPosition = getCurrentPosition();
        }
    }

    /**
     * Recorded content, and live channels without timeshift, seek inside the player. Shifted live
     * converts the target position into seconds behind live.
     */
    @Override
    public void seekTo(int milliseconds) {
        stoppedPosition = 0;
        if (!onAir || !hasTimeshift) {
            playerView.seekTo(milliseconds);
        } else {
            if (currentTelecastDate != null) {
                // Example: the telecast started 1,800,000 ms ago and the target is 1,200,000 ms,
                // so the offset is (1,800,000 − 1,200,000) / 1000 = 600 s.
                int timeShiftOffset = (int) ((System.currentTimeMillis() - currentTelecastDate.getTimeInMillis() - milliseconds) / 1000);

                // Example on a non-TV build (minimum 15): current offset 0 and new offset 5 gives
                // a difference of 5, so the seek goes live. A new offset of 12 gives a difference
                // of 12, which is more than 10, so the offset snaps to 15.
                if (timeShiftOffset < MINIMUM_TIME_SHIFT_OFFSET) {
                    int offsetDifference = (timeShiftOffset - this.timeShiftOffset);

                    if (offsetDifference > 0 && offsetDifference > 10) {
                        timeShiftOffset = MINIMUM_TIME_SHIFT_OFFSET;
                    } else {
                        timeShiftOffset = 0;
                    }
                }

                // More than 86,400 s (24 h) behind is treated as going live.
                if (timeShiftOffset > 24 * 60 * 60) {
                    timeShiftOffset = 0; // go to air
                }

                // An unchanged offset does nothing, so repeating a seek does not restart the
                // stream.
                if (this.timeShiftOffset != timeShiftOffset) {
                    this.timeShiftOffset = timeShiftOffset;

                    if (this.timeShiftOffset == 0) {
                        goToAir();
                    } else if (timeshifter != null) {
                        // A seek to position 0 is a start-over of the current telecast.
                        boolean startover = milliseconds == 0;

                        if (startover) {
                            TrackingApi.Helper.startoverUsed(context, currentTelecastId);
                            timeshifter.startOver(context);
                        } else {
                            timeshifter.seekTo(context, timeShiftOffset);
                        }
                    }
                }
            }
        }
    }

    /**
     * On air, the duration is the telecast length in ms when timeshift and both times are known,
     * and 0 otherwise. Recorded content uses the player's duration.
     */
    @Override
    public int getDuration() {
        return onAir ?
                hasTimeshift && currentTelecastDate != null && currentTelecastEnd != null ?
                        (int) (currentTelecastEnd.getTimeInMillis() - currentTelecastDate.getTimeInMillis()) :
                        0 :
                playerView.getDuration();
    }

    @Override
    public int getLivePosition() {
        // Live position in ms from the telecast start, corrected for start-over. It is -1 when not
        // on air or when the start is unknown.
        return onAir && currentTelecastDate != null ?
                (int) (System.currentTimeMillis() - currentTelecastDate.getTimeInMillis() - startOverCorrection) :
                -1;
    }

    @Override
    public int getCurrentPosition() {
        int pos = 0;

        if (onAir) {
            if (stoppedPosition > 0) {
                pos = stoppedPosition;
            } else if (currentTelecastDate != null) {
                // Example: 1,800,000 ms since the start with offset 600 and no correction gives
                // 1,200,000 ms. A remembered stoppedPosition wins over this.
                pos = (int) (System.currentTimeMillis() - currentTelecastDate.getTimeInMillis() - timeShiftOffset * 1000 - startOverCorrection);
            }
        } else {
            pos = playerView.getCurrentPosition();
        }

        return pos;
    }

    @Override
    public boolean isPlaying() {
        return playerView.isPlaying();
    }

    @Override
    public long getBufferPosition() {
        return playerView.getBufferPosition();
    }

    @Override
    public AbstractMediaPlayer.PlayerState getState() {
        return playerView.getState();
    }

    /**
     * Switches to the previously watched channel if one is stored, and returns whether playback
     * was started.
     */
    public boolean Rot() {
        boolean success = false;

        long cnId = getPrevChannel();
        if (cnId > 0) {
            playChannel(cnId);
            success = true;
        }

        return success;
    }

    protected void playing(boolean playing) {
        if (listener != null) {
            listener.playing(playing);
        }
    }

    /**
     * Kids mode uses its own "child_" keys for the last and previous channels.
     */
    public long getPrevChannel() {
        SharedPreferences pref = context.getSharedPreferences("SimplePlayerFragment_last_watched_channel", Context.MODE_PRIVATE);

        return KidsObject.isKidsMode(context) ? pref.getLong("child_prevCnId", 0) : pref.getLong("prevCnId", 0);
    }

    /**
     * Clears only the kids-mode keys.
     */
    public void clearPrevChannel() {
        SharedPreferences.Editor editor = context.getSharedPreferences("SimplePlayerFragment_last_watched_channel", Context.MODE_PRIVATE).edit();

        editor.putLong("child_prevCnId", 0);
        editor.putLong("child_cnId", 0);
        editor.apply();
    }

    public long getLastChannel() {
        SharedPreferences pref = context.getSharedPreferences("SimplePlayerFragment_last_watched_channel", Context.MODE_PRIVATE);

        return KidsObject.isKidsMode(context) ? pref.getLong("child_cnId", 0) : pref.getLong("cnId", 0);
    }

    /**
     * Moves the stored last channel into the previous slot, then stores the new one. Example: last
     * 5 and new 8 store cnId 8 and prevCnId 5. The same channel again writes nothing, and a stored
     * 0 leaves the previous slot unchanged.
     */
    private void saveLastChannel(long cnId) {
        long lastCnId = getLastChannel();
        long prevCnId = lastCnId;

        if (prevCnId != cnId) {
            SharedPreferences.Editor editor = context.getSharedPreferences("SimplePlayerFragment_last_watched_channel", Context.MODE_PRIVATE).edit();

            if (KidsObject.isKidsMode(getActivity())) {
                editor.putLong("child_cnId", cnId);
            } else {
                editor.putLong("cnId", cnId);
            }

            if (prevCnId > 0) {
                if (KidsObject.isKidsMode(context)) {
                    editor.putLong("child_prevCnId", prevCnId);
                } else {
                    editor.putLong("prevCnId", prevCnId);
                }
            }

            editor.apply();
        }
    }

    /**
     * While casting live without offset, a magnet location is skipped and the next location is
     * tried. Otherwise content starts only when resumed and visible, with a pre-roll first if one
     * is due and there is no cast session.
     */
    private void playSource() {
        if (playerView.getPlayerType() == 105 && onAir && timeShiftOffset == 0 &&
                channelLocations.get(channelLocationsCurrentItem).mType == MediaLocation.Type.magnet) {
            channelLocationsCurrentItem++;
            _playCurrentChannel();
        } else if (isResumed() && isVisible()) {
            if (needPlayAd && castSession == null) {
                adController.startPreRoll(this);
            } else {
                _playContent();
            }
        }
    }

    @Override
    public void selectMedia(long id, boolean isTelecast) {
        // Records whether the selection is a telecast (1) or not (0) before playing it.
        TrackingApi.Helper.setSessionParams(TrackingApi.Helper.getViewFrom(), isTelecast ? 1 : 0);
        playTelecast(id, needPlayAd, playerController.automaticTransition);
    }

    /**
     * Unwinds an active ad first, then stops the player, resets the controller, detaches the
     * remote controller and cancels timeshift requests.
     */
    public void stop() {
        progressBar.setVisibility(View.GONE);

        if (continuePlaybackAfterAd) {
            // continuePlaybackAfterAd is cleared before onResumeContent, so an ad being unwound
            // does not start content.
            continuePlaybackAfterAd = false;
            adController.stop();
            onResumeContent();
            playerController.setAlwaysShow(true);
            showPlayerControlIfMaximize();
        }

        playerView.stop();

        if (playerController != null) {
            playerController.reset();
        }

        if (remoteController != null) {
            remoteController.setPlayer(null);
        }

        if (timeshifter != null) {
            timeshifter.cancelRequests();
        }
    }

    public long getLocationTerritoryId() {
        return locationTerritoryId;
    }

    /**
     * Schedules the next telecast-boundary check for when the viewer reaches the current
     * telecast's end, or after 60 s if the end is unknown. Example: the end is 300,000 ms away and
     * the offset is 600 s, so the check comes in 900,000 ms.
     */
    private void waitForTelecastChange() {
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);

        long timeSpan = 60000;

        if (currentTelecastEnd != null) {
            timeSpan = currentTelecastEnd.getTimeInMillis() - (System.currentTimeMillis() - (timeShiftOffset * 1000));
        }

        Message message;

        // Live checks use message 0 to reload channel info, shifted ones use message 1 for the
        // time lookup. Live checks are delayed 1 to 5 extra seconds: nextInt(5) + 1.
        if (timeShiftOffset == 0) {
            // увеличиваем таймаут для онэйра на случайное количество секунд
            timeSpan += (new Random().nextInt(5) + 1) * 1000;

            message = Message.obtain(mHandler, 0);
        } else {
            message = Message.obtain(mHandler, 1);
        }

        Bundle args = new Bundle();
        args.putLong("cnId", currentChannelCnId);
        message.setData(args);

        // в случае отрицательного значения подставляем таймаут в 1 минуту
        if (timeSpan < 0) {
            // An end that has already passed yields a negative span.
            timeSpan = 60000;
        }
        mHandler.sendMessageDelayed(message, timeSpan);
    }

    /**
     * Switches to recorded mode. It clears the contractor, forgets the channel when the telecast
     * changes, and drops loaders 0–3, so stale channel or telecast results cannot arrive. Then it
     * sets the telecast, which restarts loader 2.
     */
    protected void setTelecast(long telecastId) {
        _setContractorId(0);
        onAir = false;

        if (telecastId != currentTelecastId) {
            currentChannelCnId = 0;
        }

        LoaderManager lm = getLoaderManager();
        lm.destroyLoader(0);
        lm.destroyLoader(1);
        lm.destroyLoader(2);
        lm.destroyLoader(3);

        _setTelecastId(telecastId);
    }

    private void setSource(String source) {
        setSource(source, 0, 100, 100);
    }

    /**
     * A new source resets isInPlayingState, so onError's retries apply again.
     */
    private void setSource(String source, float i_aspectRatio, int i_cropX, int i_cropY) {
        isInPlayingState = false;
        currentSource = source;
        aspectRatio = i_aspectRatio;
        cropX = i_cropX;
        cropY = i_cropY;
    }

    /**
     * Forces a reload. Live mode drops the cached locations. Recorded mode clears the id, so
     * playTelecast treats the telecast as new.
     */
    public void restartCurrentLocation() {
        if (onAir) {
            channelLocations = null;
            _playCurrentChannel();
        } else {
            long telecastId = currentTelecastId;
            currentTelecastId = -1;
            playTelecast(telecastId);
        }
    }

    /**
     * Starts the current source. It continues a running load measurement across fallback attempts,
     * gives the remote controller this player, applies aspect and crop, and seeks to a remembered
     * position.
     */
    private void _playContent() {
        Logger.i("SimplePlayerFragment", "Try play " + currentSource);

        if (timeMeasure == null) {
            timeMeasure = new TimeMeasure();
            timeMeasure.measureStart(currentSource);
        } else {
            timeMeasure.measureContinue(currentSource);
        }

        if (remoteController != null) {
            remoteController.setPlayer(this);
        }

        playerView.setAspectRatio(aspectRatio);
        playerView.setAutoCrop(cropX, cropY);
        playerView.play(currentSource);

        if (stoppedPosition > 0) {
            seekTo(stoppedPosition);
        }
    }

    /**
     * Called when content may play. After an ad it restores headset handling, hides the ad overlay
     * and adds the content callbacks back. Content then starts only if resumed and content was
     * pending; without an ad it starts at once.
     */
    @Override
    public void onResumeContent() {
        if (playingAd) {
            playingAd = false;
            playerView.setNeedHeadsetUnpluggedHandle(true);

            if (listener != null) {
                listener.adStopped();
            }

            adsControlContainer.setVisibility(View.GONE);

            playerView.addListener(playerCallbacks);

            if (isResumed() && continuePlaybackAfterAd) {
                continuePlaybackAfterAd = false;
                _playContent();
            }
        } else {
            _playContent();
        }
    }

    /**
     * Headset-unplug handling is turned off while the ad plays. Playback is queued only if the
     * fragment is resumed.
     */
    @Override
    public void onAdStart() {
        playingAd = true;
        playerView.setNeedHeadsetUnpluggedHandle(false);

        if (listener != null) {
            listener.adStarted();
        }

        if (isResumed()) {
            continuePlaybackAfterAd = true;
        }

        adsControlContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The content callbacks and the remote controller are detached before an ad break, so ad
     * player events do not reach content tracking or retries.
     */
    @Override
    public void onAdBreak() {
        playerView.removeListener(playerCallbacks);

        if (remoteController != null) {
            remoteController.setPlayer(null);
        }

        continuePlaybackAfterAd = true;
    }

    public void setVolume(float value) {
        playerView.setVolume(value);
    }

    public long getChannelId() {
        return currentChannelCnId;
    }

    /**
     * A new channel id clears the title and cached locations, reloads channel info through loader
     * 0, restores that channel's fit mode and notifies the listener. The same id does nothing.
     */
    private void _setChannelId(long id) {
        if (currentChannelCnId != id) {
            currentChannelCnId = id;
            currentChannelTitle = null;
            channelLocations = null;

            Bundle args = new Bundle();
            args.putLong("cnId", currentChannelCnId);

            getLoaderManager().restartLoader(0, args, this);

            _loadFitMode();

            if (listener != null) {
                listener.channelChanged(currentChannelCnId);
            }
        }
    }

    private void _setTelecastId(long id) {
        if (currentTelecastId != id) {
            // When live playback moves on to another telecast, one watch ends and a new telecast
            // start is tracked.
            if (currentTelecastId > 0 && id > 0 && playerView.isPlaying() && onAir) {
                TrackingApi.Helper.watch(context, 1001);
                TrackingApi.Helper.setSessionParams(TrackingApi.Helper.getViewFrom(), 1);
                TrackingApi.Helper.telecastStart(context, id, playerView.getPlayerType());
            }

            currentTelecastId = id;
            // Start and end stay null until loader 2 returns the new telecast.
            currentTelecastDate = null;
            currentTelecastEnd = null;

            if (currentTelecastId > 0) {
                Bundle args = new Bundle();
                args.putLong("telecastId", currentTelecastId);
                getLoaderManager().restartLoader(2, args, this);
            }

            if (listener != null) {
                listener.telecastChanged(id);
            }

            if (playerController != null) {
                playerController.setTelecast(id);
            }
        }
    }

    private void _setContractorId(long value) {
        if (contractorId != value) {
            contractorId = value;

            if (listener != null) {
                listener.contractorChanged(contractorId);
            }
        }
    }

    /**
     * Plays a telecast with a pre-roll and without automatic transition.
     */
    public void playTelecast(long telecastId) {
        playTelecast(telecastId, true, false);
    }

    public void playTelecast(long telecastId, boolean needPlayAd, boolean automaticTransition) {
        this.needPlayAd = needPlayAd;
        playerController.automaticTransition = automaticTransition;

        // Skipped only when recorded content is already playing and the id is the current one or
        // not positive; every other case restarts.
        if (onAir || !isPlaying() || telecastId != currentTelecastId && telecastId > 0) {
            stoppedPosition = 0;
            if (playerView.isPlaying()) {
                stop();
            }
            waitingTelecastInfoWithoutLocations = false;

            setTelecast(telecastId);
            playerView.setPlayerType(-1);

            progressBar.setVisibility(View.VISIBLE);

            // The controller is hidden while the pre-roll is reset; recorded content uses a
            // pre-roll place that is not the live one.
            if (needPlayAd && castSession == null) {
                playerController.setAlwaysShow(false);
                playerController.hide();

                String placeId = AdsManager.getPreRollPlaceId(context, false);
                adController.resetPreRoll(placeId);
            }

            _playCurrentTelecast();
        }
    }

    public void playChannel(long cnId) {
        playChannel(cnId, true);
    }

    /**
     * Returns early if this channel is already playing live.
     */
    private void playChannel(long cnId, boolean needPlayAd) {
        this.needPlayAd = needPlayAd;
        // Не запускаем воспроизведение, если этот канал уже проигрывается в эфире
        if (onAir && cnId == currentChannelCnId && playerView.isPlaying()) {
            return;
        }

        _setContractorId(0);
        timeMeasure = null;

        progressBar.setVisibility(View.VISIBLE);

        // The full reset runs only when leaving recorded mode or switching channel. The same live
        // channel keeps its cached locations.
        if (!onAir || cnId != currentChannelCnId) {
            stoppedPosition = 0;

            if (isPlaying()) {
                stop();
            }

            // Clearing the id makes _setChannelId treat even the same channel as new, which drops
            // cached locations and reloads its info, when leaving recorded or shifted playback.
            if (!onAir || timeShiftOffset > 0) {
                this.currentChannelCnId = 0;
            }

            onAir = true;
            timeShiftOffset = 0;
            startOverCorrection = 0;
            waitingTelecastInfoWithoutLocations = false;

            // Old telecast and location loaders are dropped so their results cannot change the new
            // channel's state.
            LoaderManager lm = getLoaderManager();
            lm.destroyLoader(2);
            lm.destroyLoader(4);
            lm.destroyLoader(1);
            lm.destroyLoader(3);

            _setChannelId(cnId);
            _setTelecastId(-1);
        }

        if (needPlayAd && castSession == null) {
            playerController.setAlwaysShow(false);
            playerController.hide();

            String placeId = AdsManager.getPreRollPlaceId(context, true);
            adController.resetPreRoll(placeId);
        }

        // If the cached first location is denied, playback is handed to loadDeniedLocation.
        if (channelLocations != null && channelLocations.size() > 0) {
            boolean denied = channelLocations.get(0).mAccess == MediaLocation.Access.denied;

            if (denied) {
                _setContractorId(channelLocations.get(0).contractorId);
                loadDeniedLocation(currentChannelCnId, contractorId);
                return;
            }
        }

        playerView.setPlayerType(-1);

        _playCurrentChannel();
    }

    /**
     * Returns to live from a shift, using cached locations from the first one, or a full channel
     * start if none are cached.
     */
    private void goToAir() {
        stop();
        TrackingApi.Helper.watch(context, 1000);
        channelLocationsCurrentItem = 0;
        TrackingApi.Helper.setSessionParams(TrackingApi.Helper.getViewFrom(), 0);

        if (channelLocations == null) {
            playChannel(currentChannelCnId);
        } else {
            _playCurrentChannel();
        }
    }

    /**
     * Without locations, or while not resumed, only loader 1 is restarted, and its result calls
     * back here. Otherwise the current location plays live; an index past the list does nothing.
     */
    private void _playCurrentChannel() {
        if (getActivity() == null) {
            return;
        }

        if (channelLocations == null || !isResumed()) {
            LoaderManager lm = getLoaderManager();

            Bundle args = new Bundle();
            args.putLong("cnId", currentChannelCnId);
            lm.restartLoader(1, args, this);
        } else if (channelLocationsCurrentItem <= channelLocations.size() - 1) {
            onAir = true;
            timeShiftOffset = 0;
            startOverCorrection = 0;

            MediaLocation location;
            String uri;

            location = channelLocations.get(channelLocationsCurrentItem);
            _setContractorId(location.contractorId);
            locationTerritoryId = location.territoryId;

            // timeshift goes through the first location that supports it
            for (MediaLocation loc : channelLocations) {
                // The timeshifter is rebuilt on each live start, and requests from the previous
                // one are cancelled.
                if (loc.hasTimeshift) {
                    if (timeshifter != null) {
                        timeshifter.cancelRequests();
                    }
                    timeshifter = new StreamTimeshifter(loc, this);
                    this.hasTimeshift = true;
                    break;
                }
            }

            uri = location.mLocation;

            // Tracking type 1 is a channel; a location without its own channel id is tracked with
            // its title.
            TrackingApi.Helper.createTrackingSession(context, 1, location.contractorId,
                    location.sourceUri, uri, location.channelId == 0 ? location.title : null);

            if (location.mType == MediaLocation.Type.mcastudp) {
                UDPProxySettings settings = new UDPProxySettings(getActivity());
                if (settings.isEnabled()) {
                    Uri parsed = Uri.parse(uri);

                    uri = "%s:%d/udp/%s:%d";

                    if (!settings.getAddress().startsWith("http://")) {
                        uri = "http://" + uri;
                    }

                    uri = String.format(Locale.getDefault(), uri, settings.getAddress(), settings.getPort(), parsed.getHost(), parsed.getPort());
                }
            }

            adController.setMetaTags(location.adTags);

            setSource(uri, location.getAspectRatio(), location.cropX, location.cropY);
            playSource();

            // Cancels any pending shifted telecast lookup, since playback is live again.
            mHandler.removeMessages(1);
        }
    }

    /**
     * A recorded telecast starts by loading its locations through loader 4; onLoadFinished does
     * the rest.
     */
    private void _playCurrentTelecast() {
        if (getActivity() == null) {
            return;
        }

        if (!onAir && currentTelecastId != -1) {
            LoaderManager lm = getLoaderManager();

            Bundle args = new Bundle();
            args.putLong("telecastId", currentTelecastId);
            lm.restartLoader(4, args, this);
        }

        mHandler.removeMessages(1);
    }

    /**
     * Timeshifter result: offset 0 means back to live. Any other offset plays the shifted source
     * with the timeshift location's contractor, aspect and crop.
     */
    @Override
    public void onSeekCompleted(String source, int timeShiftOffset, boolean startover) {
        TrackingApi.Helper.watch(context, 1000);
        TrackingApi.Helper.setSessionParams(TrackingApi.Helper.getViewFrom(), 0);

        if (timeShiftOffset == 0) {
            _playCurrentChannel();
            return;
        }

        MediaLocation location = timeshifter.location;
        this.timeShiftOffset = timeShiftOffset;
        if (startover) {
            // The correction is the position computed with the new offset at this moment; later
            // live positions subtract it.
            startOverCorrection = getCurrentPosition();
        }
        _setContractorId(location.contractorId);
        locationTerritoryId = location.territoryId;

        timeMeasure = null;

        TrackingApi.Helper.createTrackingSession(context, 2, location.contractorId,
                location.sourceUri, source, location.channelId == 0 ? location.title : null);

        // Boundary checks are scheduled again against the new offset.
        waitForTelecastChange();

        setSource(source, location.getAspectRatio(), location.cropX, location.cropY);
        playSource();
    }

    /**
     * A failed seek falls back to live playback.
     */
    @Override
    public void onSeekFailed() {
        TrackingApi.Helper.watch(context, 1000);
        TrackingApi.Helper.setSessionParams(TrackingApi.Helper.getViewFrom(), 0);

        _playCurrentChannel();
    }

    public void setTrack(TrackInfo track) {
        playerView.setTrack(track);
    }

    public TrackInfo[] getTrackInfo() {
        return playerView.getTrackInfo();
    }

    public TrackInfo[] getSubtitleTrackInfo() {
        return playerView.getSubtitleTrackInfo();
    }

    public boolean isPornoChannelPlayed() {
        return isPorno;
    }

    public long getCurrentTelecastId() {
        return currentTelecastId;
    }

    public Calendar getCurrentTelecastDate() {
        // Returns a clone, so callers cannot change the stored start.
        return currentTelecastDate != null ? (Calendar) currentTelecastDate.clone() : null;
    }

    public boolean isIntersectionChannelPlayed() {
        return isIntersections;
    }

    /**
     * Moves the cast listener from the old session to the new one. Clearing the session while in
     * the cast type stops that playback and resets the type to -1.
     */
    public final void setCastSession(CastSession session) {
        if (castSession != null) {
            castSession.removeCastListener(castListener);
        }

        if (session != null) {
            session.addCastListener(castListener);
        } else if (playerView.getPlayerType() == 105) {
            playerView.setPlayerType(-1);
            playerView.stop();
        }

        castSession = session;
        playerView.setCastSession(session);
    }

    public void resetPositionIfNeeded() {
        // Drops a remembered position when playing live without offset, so the computed live
        // position is used again.
        if (onAir && timeShiftOffset == 0 && stoppedPosition > 0) {
            stoppedPosition = 0;
        }
    }
}
