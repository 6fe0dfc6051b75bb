/*
 * A playback control panel built on FrameLayout: it inflates a layout chosen by a subclass and
 * wires play/pause, rewind, fast-forward, previous/next buttons and a seek bar to a
 * MediaPlayerControl. It hides itself after an idle timeout. One Handler owned by the view runs
 * all timed work as numbered messages: a progress refresh every second, deferred seeks, navigation
 * reloads and fade-out. Telecast, channel and previous/next data come from three loaders over the
 * TV content provider. The telecast result starts the navigation load, and each result calls
 * updateControls to recompute button state. setMediaPlayer must be called before updateControls or
 * the seek predicates run, because they read mPlayer without a null check.
 */
package ru.cn.player.controller;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.tw.R;
import ru.cn.statistics.TrackingApi;
import ru.cn.tw.FavouriteStar;
import ru.cn.view.ControllerSeekBar;

/**
 * Subclasses must override getLayout with a non-zero layout resource, or the constructor throws.
 * As Handler.Callback it handles the MESSAGE_* codes, and as LoaderCallbacks it serves the three
 * loader ids declared at the end.
 */
public class PlayerController extends FrameLayout implements Handler.Callback,
        LoaderManager.LoaderCallbacks<Cursor> {

    protected FavouriteStar favouriteStar;
    protected ImageButton buttonPlayPause;
    protected ImageButton buttonFfwd;
    protected ImageButton buttonNext;
    protected ImageButton buttonRew;
    protected ImageButton buttonPrev;
    protected ControllerSeekBar seekBar;
    /**
     * Filled only by the navigation loader and cleared by setTelecast; hasPreviousMedia and
     * hasNextMedia treat null as having no neighbour.
     */
    protected Telecast prevTelecast;
    protected Telecast currentTelecast;
    protected Telecast nextTelecast;
    protected MediaPlayerControl mPlayer;
    /**
     * Milliseconds before fade-out, counted from show or from the last key or touch release.
     */
    protected int hideTimeout = 10000;

    private View timeWrapper;
    private TextView mEndTime;
    private TextView mCurrentTime;
    private boolean mDragging;
    /**
     * Shared by stringForTime, which empties this builder before each format because the Formatter
     * appends to it.
     */
    private StringBuilder mFormatBuilder = new StringBuilder();
    private Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    /**
     * -1 means no seek is pending; otherwise it is the target in ms, and setProgress displays it
     * in place of the player position until MESSAGE_SEEK applies it.
     */
    private int seekPosition = -1;
    /**
     * Counts consecutive Ffwd/Rew steps made while a seek is still pending; it scales the step
     * size.
     */
    private int seekRepeatCount;
    /**
     * Starts at 0, so calling setChannel(0) on a fresh controller is ignored by its equality
     * check.
     */
    private long currentChannelCnId;
    private CompletionBehaviour completionBehaviour;
    private Handler mHandler;
    private View rootView;

    /**
     * alwaysShow stops fade-out from being scheduled; automaticTransition makes contentCompleted
     * start the next telecast live instead of calling the completion behaviour.
     */
    public boolean alwaysShow = false;
    public boolean automaticTransition = false;

    /**
     * Positions and durations are in milliseconds; the controller divides them by 1000 for the
     * seek bar and the time labels. A getLivePosition above 0 means a live edge is known.
     */
    public interface MediaPlayerControl {
        void play();

        void pause();

        int getDuration();

        int getLivePosition();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        long getBufferPosition();

        void selectMedia(long telecastId, boolean playLive);
    }

    /**
     * Called from contentCompleted when no automatic transition happens; the argument is
     * nextTelecast and may be null.
     */
    public interface CompletionBehaviour {
        void onCompleted(Telecast next);
    }

    /**
     * Calls touched at once on press and then every repeatTimeout ms while the button stays
     * pressed and enabled. A non-null mHandler marks a press in progress, and only the first press
     * creates one.
     */
    static class RepeatedTouchListener implements OnTouchListener {
        private long repeatTimeout;
        private View view;
        private Handler mHandler;
        Runnable mAction = new Runnable() {
            @Override
            public void run() {
                touched();

                // Repetition stops once the view is disabled, for example when updateControls
                // disables fast-forward at the live edge.
                if (mHandler != null && view.isEnabled()) {
                    mHandler.postDelayed(this, repeatTimeout);
                }
            }
        };

        public RepeatedTouchListener(View view, long repeatTimeout) {
            this.repeatTimeout = repeatTimeout;
            this.view = view;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A second down during an active press is consumed, so no second repeat chain
                    // starts.
                    if (mHandler != null) {
                        return true;
                    }

                    mHandler = new Handler();
                    mHandler.post(mAction);

                    break;
                case MotionEvent.ACTION_UP:
                    if (mHandler == null) {
                        return true;
                    }

                    mHandler.removeCallbacks(mAction);
                    mHandler = null;

                    break;
                case MotionEvent.ACTION_CANCEL:
                    mHandler.removeCallbacks(mAction);
                    mHandler = null;

                    break;
            }

            // Returning false lets the button still run its normal pressed-state handling.
            return false;
        }

        protected void touched() {

        }
    }

    public PlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);

        int layout = getLayout();

        if (layout == 0) {
            throw new RuntimeException("Not set layout");
        }

        mHandler = new Handler(this);
        // When attachToRoot is true, inflate attaches the children to this view and returns this
        // view, so rootView is the controller itself and hide() hides all of it; when false it
        // returns a separate root that is added by hand below.
        rootView = LayoutInflater.from(context).inflate(layout, this, shouldHideRootContainer());

        if (!shouldHideRootContainer()) {
            addView(rootView);
        }
    }

    protected boolean shouldHideRootContainer() {
        return true;
    }

    protected int getLayout() {
        return 0;
    }

    /**
     * The play/pause button and the seek bar are used without null checks, so every layout must
     * contain them; the other views are optional.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        buttonPlayPause = (ImageButton) findViewById(R.id.play_pause);
        buttonFfwd = (ImageButton) findViewById(R.id.ffwd);
        buttonRew = (ImageButton) findViewById(R.id.rew);
        buttonNext = (ImageButton) findViewById(R.id.next);
        buttonPrev = (ImageButton) findViewById(R.id.prev);
        seekBar = (ControllerSeekBar) findViewById(R.id.seek);
        timeWrapper = findViewById(R.id.time_wrapper);
        mEndTime = (TextView) findViewById(R.id.time);
        mCurrentTime = (TextView) findViewById(R.id.time_current);
        favouriteStar = (FavouriteStar) findViewById(R.id.playerFav);

        buttonPlayPause.setOnClickListener(mPauseListener);

        if (buttonRew != null) {
            // The 30 ms repeat moves the pending seek target on each call, and seekRepeatCount
            // makes the step grow the longer the button is held.
            buttonRew.setOnTouchListener(new RepeatedTouchListener(buttonRew, 30L) {
                @Override
                protected void touched() {
                    Rew();
                    super.touched();
                }
            });
        }

        if (buttonFfwd != null) {
            buttonFfwd.setOnTouchListener(new RepeatedTouchListener(buttonFfwd, 30L) {
                @Override
                protected void touched() {
                    Ffwd();
                    super.touched();
                }
            });
        }

        seekBar.setOnSeekBarChangeListener(mSeekListener);

        if (buttonNext != null) {
            buttonNext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    next();
                }
            });
        }

        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    prev();
                }
            });
        }
    }

    /**
     * Clears the current, previous and next telecast and tells the subclass with null before
     * loading the new telecast; -1 only clears. Passing the id already shown does nothing.
     */
    public final void setTelecast(long telecastId) {
        if (currentTelecast != null && currentTelecast.id == telecastId) {
            return;
        }

        // Drops a scheduled navigation reload that would otherwise use the old telecast.
        mHandler.removeMessages(MESSAGE_UPDATE_NAVIGATION);

        // The context must be a FragmentActivity; the loaders live in its activity-wide
        // LoaderManager.
        FragmentActivity activity = (FragmentActivity) getContext();
        LoaderManager loaderManager = activity.getSupportLoaderManager();
        loaderManager.destroyLoader(NavigationLoaderId);
        currentTelecast = null;
        nextTelecast = null;
        prevTelecast = null;
        onTelecastChanged(null);
        updateControls();

        if (telecastId == -1) {
            loaderManager.destroyLoader(TelecastLoaderId);
        } else {
            Bundle args = new Bundle();
            args.putLong("telecastId", telecastId);
            loaderManager.restartLoader(TelecastLoaderId, args, this);
        }
    }

    public final void setChannel(long cnId) {
        if (currentChannelCnId == cnId) {
            return;
        }

        this.currentChannelCnId = cnId;
        // The star stays hidden until the channel loader confirms that this channel may show it.
        favouriteStar.setVisibility(View.INVISIBLE);
        updateControls();
        FragmentActivity activity = (FragmentActivity) getContext();
        Bundle args = new Bundle();
        args.putLong("cnId", cnId);
        activity.getSupportLoaderManager().restartLoader(ChannelLoaderId, args, this);
        // Blanks the subclass's channel title and image until the loader delivers new ones.
        onChannelChanged(null, null);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Controller's UI interaction
    // //////////////////////////////////////////////////////////////////////////////////////////

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
    }

    public void setAlwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
    }

    public void setCompletionBehaviour(CompletionBehaviour completionBehaviour) {
        this.completionBehaviour = completionBehaviour;
    }

    public boolean isShowing() {
        return rootView.getVisibility() == VISIBLE;
    }

    public void show() {
        updateControls();
        rootView.setVisibility(VISIBLE);
        // Any earlier fade-out is cancelled so the full hideTimeout starts again from now.
        mHandler.removeMessages(MESSAGE_FADE_OUT);

        if (!alwaysShow) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_FADE_OUT, hideTimeout);
        }
    }

    public void hide() {
        mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        mHandler.removeMessages(MESSAGE_FADE_OUT);
        rootView.setVisibility(GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Holding a key keeps the panel visible; releasing it restarts the full fade-out
        // countdown.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                mHandler.removeMessages(MESSAGE_FADE_OUT);
                break;
            case KeyEvent.ACTION_UP:
                if (isShowing() && !alwaysShow) {
                    mHandler.sendEmptyMessageDelayed(MESSAGE_FADE_OUT, hideTimeout);
                }
                break;
            default:
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = super.dispatchTouchEvent(event);

        // Only touches handled by a child view count as interaction that delays fade-out.
        if (result) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mHandler.removeMessages(MESSAGE_FADE_OUT);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isShowing() && !alwaysShow) {
                        mHandler.sendEmptyMessageDelayed(MESSAGE_FADE_OUT, hideTimeout);
                    }
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * The bundle keys read here must match those written by setTelecast, setChannel and
     * loadNavigationItems; an unknown id produces a loader with a null URI.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = null;

        switch (id) {
            case TelecastLoaderId:
                uri = TvContentProviderContract.telecastUri(args.getLong("telecastId"));
                break;
            case NavigationLoaderId:
                uri = TvContentProviderContract.prevNextTelecasts(args.getLong("collectionId"),
                        args.getLong("telecastId"));
                break;
            case ChannelLoaderId:
                uri = TvContentProviderContract.channel(args.getLong("cnId"));
                break;
        }

        return new CursorLoader(getContext(), uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case ChannelLoaderId:
                if (cursor != null && cursor.getCount() > 0) {
                    // The loader's cursor is a CursorWrapper around a ChannelCursor; it is
                    // unwrapped to use the typed column getters.
                    ChannelCursor channelCursor = (ChannelCursor) ((CursorWrapper) cursor)
                            .getWrappedCursor();
                    channelCursor.moveToFirst();

                    long channelId = channelCursor.getCnId();
                    int favourite = channelCursor.getFavourite();
                    boolean porno = channelCursor.getIsPorno() == 1;
                    boolean intersections = channelCursor.getIsIntersections() == 1;

                    onChannelChanged(channelCursor.getTitle(), channelCursor.getImage());

                    // The favourite star is shown only for channels flagged neither porno nor
                    // intersections.
                    if (favouriteStar != null && !porno && !intersections) {
                        favouriteStar.setVisibility(View.VISIBLE);
                        favouriteStar.favourite(channelId, favourite > 0);
                    }
                }

                break;
            case TelecastLoaderId:
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // The telecast row carries the whole telecast as JSON in its data column.
                    String currentTelecastData = cursor.getString(cursor.getColumnIndex("data"));
                    currentTelecast = Telecast.fromJson(currentTelecastData);
                    // Taking the channel from the telecast lets loadNavigationItems fall back to
                    // the channel as its collection.
                    currentChannelCnId = currentTelecast.channel.channelId;
                    onTelecastChanged(currentTelecast);
                    // Navigation needs currentTelecast.id, so it can only be requested after this
                    // load.
                    loadNavigationItems();
                    updateControls();
                }

                break;
            case NavigationLoaderId:
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String prevTelecastData = cursor.getString(
                            cursor.getColumnIndex("prev_telecast"));
                    String nextTelecastData = cursor.getString(
                            cursor.getColumnIndex("next_telecast"));
                    // Whatever fromJson returns for each column decides the previous/next buttons;
                    // a null disables that direction.
                    prevTelecast = Telecast.fromJson(prevTelecastData);
                    nextTelecast = Telecast.fromJson(nextTelecastData);

                    updateControls();
                }

                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    protected void onChannelChanged(String title, String image) {

    }

    protected void onTelecastChanged(Telecast telecast) {

    }

    public void reset() {
        // Cancels every pending message: progress refresh, deferred seek, navigation reload and
        // fade-out.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void contentCompleted() {
        // The next telecast starts live only when one is known and automaticTransition is on;
        // otherwise the completion behaviour decides.
        if (hasNextMedia() && automaticTransition) {
            mPlayer.selectMedia(nextTelecast.id, true);
        } else if (completionBehaviour != null) {
            completionBehaviour.onCompleted(nextTelecast);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_FADE_OUT:
                hide();
                break;
            case MESSAGE_SHOW_PROGRESS:
                setProgress();

                // The one-second refresh chain continues only while the player plays, the panel is
                // visible and no drag is in progress; otherwise it stops until updateControls or
                // onStopTrackingTouch posts a new message.
                if (mPlayer != null && !mDragging && isShowing() && mPlayer.isPlaying()) {
                    msg = Message.obtain(mHandler, MESSAGE_SHOW_PROGRESS);
                    mHandler.sendMessageDelayed(msg, 1000);
                }

                break;
            case MESSAGE_SEEK:
                if (mPlayer != null) {
                    // The deferred target is applied once, and the repeat count is reset so the
                    // next Ffwd/Rew starts again from the real position.
                    mPlayer.seekTo(seekPosition);
                    seekPosition = -1;
                    seekRepeatCount = 0;
                }
                break;
            case MESSAGE_UPDATE_NAVIGATION:
                loadNavigationItems();
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Uses the tracked collection, but switches to the current channel when viewFrom is 0.
     * currentTelecast must be non-null here.
     */
    private void loadNavigationItems() {
        long collectionId = TrackingApi.Helper.getCollectionId();
        Integer viewFrom = TrackingApi.Helper.getViewFrom();

        if (viewFrom != null && viewFrom == 0) {
            collectionId = currentChannelCnId;
        }

        Bundle args = new Bundle();
        args.putLong("collectionId", collectionId);
        args.putLong("telecastId", currentTelecast.id);
        FragmentActivity activity = (FragmentActivity) getContext();
        activity.getSupportLoaderManager().restartLoader(NavigationLoaderId, args, this);
    }

    /**
     * Returns the displayed position in seconds. E.g. current 125000 ms and duration 3600000 ms
     * give a bar maximum of 3600, progress 125 and labels 02:05 and 1:00:00.
     */
    private int setProgress() {
        if (mPlayer == null || mDragging) {
            return 0;
        }

        int currentPosition = mPlayer.getCurrentPosition() / 1000;

        // A pending Ffwd/Rew/drag target is displayed instead of the player's position, so the bar
        // does not jump back before the seek runs.
        if (seekPosition != -1) {
            currentPosition = seekPosition / 1000;
        }

        int duration = mPlayer.getDuration() / 1000;

        if (seekBar != null && duration > 0) {
            seekBar.setMax(duration);
            int progress = (int) mPlayer.getBufferPosition() / 1000;
            Log.d(TAG, "Set progress " + String.valueOf(currentPosition)
                    + " of " + String.valueOf(duration)
                    + "(buffered position " + progress + ")");
            seekBar.setProgress(currentPosition);
            seekBar.setSecondaryProgress(progress);
            int livePosition = mPlayer.getLivePosition();
            // -1 tells the seek bar there is no live edge to draw.
            seekBar.setLivePosition(livePosition > 0 ? livePosition / 1000 : -1);
        }

        if (mEndTime != null) {
            mEndTime.setText(stringForTime(duration));
        }

        if (mCurrentTime != null) {
            mCurrentTime.setText(stringForTime(currentPosition));
        }

        return currentPosition;
    }

    /**
     * E.g. 3725 s gives 1 hour, 2 minutes, 5 seconds, shown as 1:02:05; 125 s has no hours and is
     * shown as 02:05.
     */
    private String stringForTime(int timeSeconds) {
        int totalSeconds = timeSeconds;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);

        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private boolean timeshiftable() {
        // Timeshift means seekable content with a known live edge.
        return seekable() && mPlayer.getLivePosition() > 0;
    }

    protected final boolean canGoLive() {
        // Going live is possible only when the live edge lies inside the duration.
        return mPlayer.getLivePosition() > 0 &&
                mPlayer.getLivePosition() < mPlayer.getDuration();
    }

    protected final boolean canStartOver() {
        // Start-over is offered once playback is more than 60 s in; before that, prev() moves to
        // the previous telecast instead.
        return seekable() && mPlayer.getCurrentPosition() > 60000;
    }

    protected final boolean seekable() {
        return mPlayer.getDuration() > 0;
    }

    protected final boolean hasNextMedia() {
        return nextTelecast != null;
    }

    protected final boolean hasPreviousMedia() {
        return prevTelecast != null;
    }

    private void updatePausePlay() {
        if (mPlayer == null) {
            return;
        }

        buttonPlayPause.setSelected(mPlayer.isPlaying());
    }

    public void updateControls() {
        boolean seekable = seekable();
        boolean timeshiftable = timeshiftable();
        boolean canGoLive = false;

        if (timeshiftable) {
            // Counts as behind live only when more than 10 s behind. E.g. live 300000 and current
            // 285000 give 15000, so it is true.
            canGoLive = mPlayer.getLivePosition() - mPlayer.getCurrentPosition() > 10000;
        }

        boolean hasPrevious = hasPreviousMedia();
        boolean hasNext = hasNextMedia();

        // Behind live with a current telecast but no next telecast known, navigation is reloaded
        // once the remaining span has passed. E.g. duration 3600000 and live 3000000 give 600000
        // ms. A non-positive span falls back to 60 s.
        if (canGoLive && !hasNext && currentTelecast != null) {
            int disposal = mPlayer.getDuration() - mPlayer.getLivePosition();
            mHandler.removeMessages(MESSAGE_UPDATE_NAVIGATION);
            mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_NAVIGATION,
                    disposal > 0 ? disposal : 60000);
        }

        if (buttonNext != null) {
            // Previous and next share one visibility rule, so both buttons appear or disappear
            // together.
            buttonNext.setVisibility(hasPrevious || hasNext || timeshiftable ? VISIBLE : GONE);
        }

        if (buttonPrev != null) {
            buttonPrev.setVisibility(hasPrevious || hasNext || timeshiftable ? VISIBLE : GONE);
        }

        if (buttonFfwd != null) {
            // Fast-forward is enabled for seekable content unless it is timeshifted and already
            // within 10 s of live.
            boolean enableFfwd = seekable && (!timeshiftable || canGoLive);
            buttonFfwd.setEnabled(enableFfwd);
            buttonFfwd.setFocusable(enableFfwd);
        }

        if (buttonRew != null) {
            buttonRew.setEnabled(seekable);
            buttonRew.setFocusable(seekable);
        }

        int visibility = seekable ? VISIBLE : GONE;
        seekBar.setVisibility(visibility);

        if (timeWrapper != null) {
            timeWrapper.setVisibility(visibility);
        } else {
            if (mEndTime != null) {
                mEndTime.setVisibility(visibility);
            }

            if (mCurrentTime != null) {
                mCurrentTime.setVisibility(visibility);
            }
        }

        if (buttonPrev != null) {
            // This matches prev(), which seeks to 0 for seekable content or moves to the previous
            // telecast.
            buttonPrev.setEnabled(seekable || hasPrevious);
            buttonPrev.setFocusable(seekable || hasPrevious);
        }

        if (buttonNext != null) {
            boolean enableNext = canGoLive();
            // Next is enabled for a known next telecast, or when more than 10 s behind a live edge
            // that lies inside the duration.
            buttonNext.setEnabled(hasNext || canGoLive && enableNext);
            buttonNext.setFocusable(hasNext || canGoLive && enableNext);
        }

        updatePausePlay();

        // The pending refresh is replaced so only one progress chain runs at a time.
        if (mHandler.hasMessages(MESSAGE_SHOW_PROGRESS)) {
            mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        }

        mHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
    }

    public void doPauseResume() {
        if (mPlayer == null) {
            return;
        }

        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.play();
        }

        updatePausePlay();
    }

    public void performFavStarClick() {
        favouriteStar.performClick();
    }

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
            // Stopping the refresh while dragging keeps setProgress from moving the thumb under
            // the finger.
            mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser || mPlayer == null || !seekable()) {
                return;
            }

            // In timeshift, drag seeks are delayed 300 ms, and removeMessages ensures only the
            // last position is applied. Otherwise the delay is 0 but a seek is still posted.
            int delay = timeshiftable() ? 300 : 0;

            if (mCurrentTime != null) {
                mCurrentTime.setText(stringForTime(progress));
            }

            mHandler.removeMessages(MESSAGE_SEEK);
            // Progress is in seconds because setProgress sets the bar maximum to the duration in
            // seconds.
            seekPosition = progress * 1000;
            mHandler.sendEmptyMessageDelayed(MESSAGE_SEEK, delay);
        }

        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            setProgress();
            updatePausePlay();

            if (mHandler.hasMessages(MESSAGE_SHOW_PROGRESS)) {
                mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
            }

            mHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
        }
    };

    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
            updateControls();
        }
    };

    /**
     * Each call adds a step to the pending target. Steps 0-9 add 10000 ms, 10-19 add 20000 ms and
     * 20 or more add 40000 ms. The seek runs 1 s after the last call.
     */
    public void Ffwd() {
        if (mPlayer == null) {
            return;
        }

        int pos = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        int livePosition = mPlayer.getLivePosition();

        // At or past the end, fast-forward does nothing.
        if (pos < duration) {
            if (!mHandler.hasMessages(MESSAGE_SEEK)) {
                seekRepeatCount = 0;
            } else {
                seekRepeatCount++;
                mHandler.removeMessages(MESSAGE_SEEK);
            }

            // The first step starts from the real player position; later steps build on the
            // pending target.
            if (seekRepeatCount == 0) {
                seekPosition = pos;
            }

            int timeoutStep = 10000 << Math.min(seekRepeatCount / 10, 2);
            seekPosition += timeoutStep;

            if (seekPosition > duration) {
                seekPosition = duration;
            }

            // When the live edge lies inside the duration, the target never passes it.
            if (livePosition > 0 && livePosition < duration && seekPosition >= livePosition) {
                seekPosition = livePosition;
            }

            mHandler.sendEmptyMessageDelayed(MESSAGE_SEEK, 1000);
            // Shows the new target at once, before the deferred seek runs.
            setProgress();
        }
    }

    /**
     * Works like Ffwd with the same growing steps, but moves backwards and stops at 0.
     */
    public void Rew() {
        if (mPlayer == null) {
            return;
        }

        if (!mHandler.hasMessages(MESSAGE_SEEK)) {
            seekRepeatCount = 0;
        } else {
            seekRepeatCount++;
            mHandler.removeMessages(MESSAGE_SEEK);
        }

        if (seekRepeatCount == 0) {
            seekPosition = mPlayer.getCurrentPosition();
        }

        int timeoutStep = 10000 << Math.min(seekRepeatCount / 10, 2);
        seekPosition -= timeoutStep;

        if (seekPosition < 0) {
            seekPosition = 0;
        }

        mHandler.sendEmptyMessageDelayed(MESSAGE_SEEK, 1000);
        setProgress();
    }

    public void next() {
        if (mPlayer == null) {
            return;
        }

        // Jumping to live is preferred over the next telecast, which starts without live.
        if (canGoLive()) {
            mPlayer.seekTo(mPlayer.getLivePosition());
        } else {
            if (hasNextMedia()) {
                mPlayer.selectMedia(nextTelecast.id, false);
            } else {
                Log.e(TAG, "Unhandled next action");
            }
        }

        updateControls();
    }

    public void prev() {
        if (mPlayer == null) {
            return;
        }

        // Restarts from 0 after 60 s; otherwise it goes to the previous telecast, and without one
        // it seeks to 0 for seekable content.
        if (canStartOver()) {
            mPlayer.seekTo(0);
        } else {
            if (hasPreviousMedia()) {
                mPlayer.selectMedia(prevTelecast.id, false);
            } else {
                if (seekable()) {
                    mPlayer.seekTo(0); // currently prev == start over
                } else {
                    Log.e(TAG, "Unhandled prev action");
                }
            }
        }

        updateControls();
    }

    static final String TAG = PlayerController.class.getSimpleName();
    /**
     * These ids must stay distinct from other loaders in the same activity, because the
     * LoaderManager is shared across the activity.
     */
    static final int TelecastLoaderId = 201;
    static final int NavigationLoaderId = 202;
    static final int ChannelLoaderId = 200;

    // Handler message codes
    static final int MESSAGE_SHOW_PROGRESS = 1;
    static final int MESSAGE_SEEK = 2;
    static final int MESSAGE_UPDATE_NAVIGATION = 3;
    static final int MESSAGE_FADE_OUT = 4;
}
