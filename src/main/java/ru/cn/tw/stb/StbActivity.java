/*
 * Runs a full-screen set-top-box TV screen. A player fragment plays channels or telecasts, and
 * overlay panels open and close around it in response to remote keys, touches and mouse motion:
 * category list, channel list, calendar with schedule, collections, billing web page, settings,
 * volume and track pickers. Listener fields feed fragment events back into shared activity state
 * such as currentCategory, loadChannelFrom, isPlaying and playingAdvertisement. One Handler with
 * integer message codes times the auto-hiding of overlays and the delayed applying of typed
 * channel numbers. Channel lookups, related telecasts and channel blocking run through cursor
 * loaders, and onLoadFinished turns their results into playback or UI changes.
 */
package ru.cn.tw.stb;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import ru.cn.FullScreenActivity;
import ru.cn.WebviewFragment;
import ru.cn.ad.AdsManager;
import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.googlepush.ApplicationRegistrar;
import ru.cn.api.parental.BlockedChannelProviderContract;
import ru.cn.api.parental.CursorConverter;
import ru.cn.api.provider.NotificationIdsStorage;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.billing.BillingFragment;
import ru.cn.billing.PrivateOffice;
import ru.cn.dialog.ErrorDialog;
import ru.cn.dialog.PasswordDialog;
import ru.cn.dialog.PasswordDialogPresenter;
import ru.cn.network.NetworkChangeReceiver;
import ru.cn.peersay.RemoteCommandReceiver;
import ru.cn.peersay.controllers.DialogsRemoteController;
import ru.cn.peersay.controllers.PlayContentController;
import ru.cn.peersay.controllers.PlayerRemoteController;
import ru.cn.player.AbstractMediaPlayer;
import ru.cn.player.SimplePlayer;
import ru.cn.player.SimplePlayerFragment;
import ru.cn.player.TrackInfo;
import ru.cn.player.controller.PlayerController;
import ru.cn.player.controller.StbNextTelecastView;
import ru.cn.player.controller.StbPlayerController;
import ru.cn.player.controller.StbPlayerRelatedPanel;
import ru.cn.player.controller.StbPlayerSettingsPanel;
import ru.cn.player.controller.TrackInfoSimpleAdapter;
import ru.cn.statistics.TrackingApi;
import ru.cn.tw.R;
import ru.cn.tw.calendar.CalendarFragment;
import ru.cn.tw.channels.ChannelsFragment;
import ru.cn.tw.schedule.ScheduleFragment;
import ru.cn.tw.settings.Preferences;
import ru.cn.tw.stb.categories.StbCategoryFragment;
import ru.cn.tw.stb.collections.CollectionFragment;
import ru.cn.tw.stb.parental.PinCode;
import ru.cn.tw.stb.parental.PinCodeDialogFragment;
import ru.cn.tw.stb.settings.SettingFragment;
import ru.cn.utils.KidsObject;
import ru.cn.utils.Utils;

/**
 * Serves as the Handler.Callback for its own handler (see handleMessage) and as the callbacks for
 * every cursor loader it starts. The loaders are told apart only by the LOADER_* ids.
 */
public class StbActivity extends FullScreenActivity implements Handler.Callback, LoaderManager.LoaderCallbacks<Cursor> {
    final static String TAG = "StbActivity";

    /**
     * Created in onCreate with this activity as callback. Each timed overlay uses one MESSAGE_*
     * code, and removeMessages with that code cancels the pending timer, which is how the show
     * methods restart a timeout instead of stacking them.
     */
    private Handler handler;
    // player
    private SimplePlayerFragment simplePlayerFragment;
    private StbPlayerController playerController;
    private VolumeControl volumeControl;
    /**
     * Mirrors the last value passed to the player listener's playing callback. It decides whether
     * loaded channel or telecast info hides the controller, and whether F2/F3 may open the track
     * lists.
     */
    private boolean isPlaying = false;
    private StbNextTelecastView nextTelecastView;
    private View trackListViewWrapper;
    private ListView trackListView;
    /**
     * Refreshed on every playing(true) callback. The adapter for a list is rebuilt only when it
     * has more than one entry, so with one or zero tracks the old adapter object stays assigned
     * but is never shown.
     */
    private TrackInfo[] audioTracks;
    private TrackInfo[] subtitleTracks;
    private TrackInfoSimpleAdapter audioTrackInfoAdapter;
    private TrackInfoSimpleAdapter subtitleTrackInfoAdapter;
    /**
     * Index of the track the user picked in the track list. resetSelectedTracks sets both indices
     * back to 0 whenever a channel or telecast is started.
     */
    private int selectedAudioTrackPosition = 0;
    private int selectedSubtitleTrackPosition = 0;
    /**
     * True between adStarted and adStopped. While set, channel, media and digit keys, unconsumed
     * onKeyDown keys, remote next/previous and showPlayerController all do nothing.
     */
    private boolean playingAdvertisement = false;
    /**
     * State of the PIN-protected "porno" category. 0 means no choice yet, so focusing it runs the
     * PIN flow. 1 means the billing PIN-authorization page was opened for it. 2 means the PIN was
     * accepted and the channel list is shown.
     */
    private int currentPornoSubcategory = 0;

    private TextView channelNumber;
    private View channelNumberWrapper;
    /**
     * Category the playing channel was started from. Channel up/down restore it as
     * currentCategory, and switchChannel picks the provider selection ("all", "intersections" or
     * "porno") from it.
     */
    private StbCategoryFragment.Type loadChannelFrom;

    // categories
    private StbCategoryFragment.Type currentCategory = StbCategoryFragment.Type.all;
    private StbCategoryFragment categoryFragment;
    private ListView categoryFragmentList;
    private View categoryFragmentWrapper;

    // channels
    private View channelsFragmentWrapper;
    private ChannelsFragment channelsFragment;
    private ListView channelsFragmentList;

    // calendar
    private View calendarFragmentWrapper;
    private CalendarFragment calendarFragment;
    private ListView calendarFragmentList;

    //schedule
    private View scheduleFragmentWrapper;
    private ScheduleFragment scheduleFragment;
    private ListView scheduleFragmentList;

    //collection
    private  View collectionFragmentWrapper;
    private CollectionFragment collectionFragment;

    // billing
    private BillingFragment billingFragment;
    private View billingFragmentWrapper;

    // setting
    private SettingFragment settingFragment;
    private View settingFragmentWrapper;
    private ListView settingFragmnetList;

    // telecast related panel
    private Rubric relatedRubric;

    /**
     * Set by the channel list's touch listener. onChannelSelected reads it to treat a tap on a
     * channel with a schedule as "open schedule" instead of "play", and clears it only on that
     * path.
     */
    private boolean channelsListTouched;

    private NetworkChangeReceiver receiver;

    private PlayerRemoteController remoteController;
    private PlayContentController remoteContentController;

    /**
     * Plays the telecast the user chose in the related panel, taking its id from the "telecastId"
     * column of the cursor the panel passes in. The id of relatedRubric, whose items filled the
     * panel, is sent as the tracking session param.
     */
    private StbPlayerRelatedPanel.Listener relatedPanelListener = new StbPlayerRelatedPanel.Listener() {
        @Override
        public void onItemSelected(Cursor cursor) {
            playerController.hide();

            long id = cursor.getLong(cursor.getColumnIndex("telecastId"));
            TrackingApi.Helper.setSessionParams(1, 0, relatedRubric.id);
            simplePlayerFragment.playTelecast(id);
        }
    };

    /**
     * Forwards zoom and fit-mode changes straight to the player. The volume, audio-track and
     * subtitle actions open this activity's own overlays instead.
     */
    private StbPlayerSettingsPanel.Listener settingsPanelListener = new StbPlayerSettingsPanel.Listener() {

        @Override
        public void zoomIn() {
            simplePlayerFragment.zoomIn();
        }

        @Override
        public void zoomOut() {
            simplePlayerFragment.zoomOut();
        }

        @Override
        public void fitModeChanged(SimplePlayer.FitMode mode) {
            simplePlayerFragment.setFitMode(mode);
        }

        @Override
        public void volume() {
            playerController.hide();
            showVolumeControl();
        }

        @Override
        public void audioTracks() {
            // Acts as a toggle: a hidden list opens, a visible one closes. With null or a single
            // audio track nothing opens. The adapter is set before setSelection because the
            // selection applies to whichever adapter the list holds. The same steps run for
            // KEYCODE_F3 in dispatchKeyEvent.
            if (trackListViewWrapper.getVisibility() == View.GONE) {
                if (audioTracks == null || audioTracks.length <= 1) {
                    // not active for 1 sound dialog
                } else {
                    trackListView.setAdapter(audioTrackInfoAdapter);
                    trackListView.setSelection(audioTrackInfoAdapter.getSelectedPosition());
                    audioTrackInfoAdapter.setSelectedPosition(selectedAudioTrackPosition);
                    trackListViewWrapper.requestFocus();
                    showTrackWidget();
                }
            } else {
                hideTrackWidget();
            }
        }

        @Override
        public void subtitle() {
            // Subtitle twin of audioTracks above, sharing the same trackListView with the subtitle
            // adapter swapped in. KEYCODE_F2 in dispatchKeyEvent repeats this logic.
            if (trackListViewWrapper.getVisibility() == View.GONE) {
                if (subtitleTracks == null || subtitleTracks.length <= 1) {
                    // not active for 1 subtitle dialog
                } else {
                    trackListView.setAdapter(subtitleTrackInfoAdapter);
                    trackListView.setSelection(subtitleTrackInfoAdapter.getSelectedPosition());
                    subtitleTrackInfoAdapter.setSelectedPosition(selectedSubtitleTrackPosition);
                    trackListViewWrapper.requestFocus();
                    showTrackWidget();
                }
            } else {
                hideTrackWidget();
            }
        }
    };

    /**
     * Receives player events and keeps the controller, channel list, number overlay, track lists
     * and related panel in step with what is playing.
     */
    private SimplePlayerFragment.SimplePlayerFragmentListener simplePlayerFragmentListener = new SimplePlayerFragment.SimplePlayerFragmentListener() {
        // Last channel id seen by onChannelInfoLoaded, -1 before the first one. The channel-number
        // overlay flashes only when the id changes.
        long prevChannelId = -1;

        @Override
        public void playing(boolean playing) {
            isPlaying = playing;

            if (isPlaying) {
                // When playback starts, the controller is shown and both track lists are re-read
                // from the player. The audio and subtitle buttons are enabled only when there are
                // at least two choices to switch between.
                showPlayerController();

                audioTracks = simplePlayerFragment.getTrackInfo();

                if (audioTracks != null && audioTracks.length > 1) {
                    playerController.showAudioTracks(true);
                    audioTrackInfoAdapter = new TrackInfoSimpleAdapter(StbActivity.this, 2131492960, audioTracks);
                } else {
                    playerController.showAudioTracks(false);
                }

                subtitleTracks = simplePlayerFragment.getSubtitleTrackInfo();

                if (subtitleTracks != null && subtitleTracks.length > 1) {
                    playerController.showSubstitles(true);
                    subtitleTrackInfoAdapter = new TrackInfoSimpleAdapter(StbActivity.this, 2131492960, subtitleTracks);
                } else {
                    playerController.showSubstitles(false);
                }
            }
        }

        @Override
        public void hasSchedule(boolean has) {

        }

        @Override
        public void onTelecastInfoLoaded(String baseTitle, String rootTitle) {
            if (!isPlaying) {
                playerController.hide();
            }
        }

        @Override
        public void onChannelInfoLoaded(long cnId, String title, boolean hasSchedule, int number, boolean loadedByManager) {
            if (!isPlaying) {
                playerController.hide();
            }
            Log.d(TAG, "Channel info loaded for cn id " + String.valueOf(cnId));
            // On a new channel any pending typed-number apply is cancelled, so it cannot replace
            // the channel that just loaded. Digit entry ends, and the overlay shows the new
            // channel's number for 10000 ms. For example, tuning to number 12 shows "12", which is
            // hidden ten seconds later by MESSAGE_HIDE_CHANNEL_NUMBER_WRAPPER.
            if (prevChannelId == -1 || prevChannelId != cnId) {
                handler.removeMessages(MESSAGE_APPLY_CHANNEL_NUMBER);
                channelNumberWrapper.setVisibility(View.VISIBLE);
                startDigitInput = false;
                channelNumber.setText(String.valueOf(number));
                handler.removeMessages(MESSAGE_HIDE_CHANNEL_NUMBER_WRAPPER);
                handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CHANNEL_NUMBER_WRAPPER, 10000);
            }
            prevChannelId = cnId;
            // When the callback reports loadedByManager and Utils.isTV() is true, the next channel
            // after the current one is requested through LOADER_CURRENT_CHANNEL. Favourites are
            // used only if the fav category is current.
            if (loadedByManager && Utils.isTV()) {
                playNextChannel(currentCategory == StbCategoryFragment.Type.fav);
            }
        }

        @Override
        public void channelChanged(long id) {
            // A new channel highlights itself in the list and the controller. The controller's
            // blocked flag is cleared and the player's fit mode is copied back. Track picks are
            // reset because the new stream's track lists differ.
            playerController.hide();
            channelsFragment.setCurrentChannel(id);
            playerController.setChannel(id);
            playerController.changeBlockedStateChannel(false);
            playerController.setFitMode(simplePlayerFragment.getFitMode());
            resetSelectedTracks();
        }

        @Override
        public void contractorChanged(long id) {

        }

        @Override
        public void telecastChanged(long id) {
            playerController.hide();
            // The remote content controller exists only when the peersay receiver was attached in
            // onCreate. It is told the channel and telecast now playing.
            if(remoteContentController != null) {
                long channelId = simplePlayerFragment.getChannelId();
                remoteContentController.onContentChanged(StbActivity.this, channelId, id);
            }
            // Both related-telecast loaders are destroyed and the panel is emptied first, so items
            // from the previous telecast never stay visible. For a positive id the chain then runs
            // LOADER_RUBRIC_BY_TELECAST, onLoadFinished parses the Rubric, LOADER_RELATED loads,
            // and setRelatedItems fills the panel. An id of 0 or less leaves the panel empty.
            LoaderManager lm = getSupportLoaderManager();
            lm.destroyLoader(LOADER_RELATED);
            lm.destroyLoader(LOADER_RUBRIC_BY_TELECAST);
            relatedRubric = null;
            playerController.setRelatedItems(null, null);
            if (id > 0) {
                Bundle bundle = new Bundle();
                bundle.putLong("telecast", id);
                lm.restartLoader(LOADER_RUBRIC_BY_TELECAST, bundle, StbActivity.this);
            }

        }

        @Override
        public void videoSizeChanged(int width, int height) {

        }

        @Override
        public void minimize() {

        }

        @Override
        public void adStarted() {
            // All overlays close when an ad starts. The flag then blocks the input paths listed at
            // playingAdvertisement until adStopped clears it.
            playerController.hide();
            hideCategories();
            playingAdvertisement = true;
        }

        @Override
        public void adStopped() {
            playingAdvertisement = false;
        }
    };

    /**
     * Key handling on the category list. keyRight moves into the current category: it reselects
     * the current item, folds the list and focuses that category's content. keyLeft closes every
     * overlay.
     */
    private View.OnKeyListener categoryKeyListener = new ListKeyListener() {
        @Override
        protected void keyRight() {
            categoryFragment.setSelection(currentCategory);
            foldCategories();
            requestCategoryFocus();
        }

        @Override
        protected void keyLeft() {
            hideCategories();
        }
    };

    private StbCategoryFragment.CategoryFragmentListener categoryFragmentListener = new StbCategoryFragment.CategoryFragmentListener() {
        @Override
        public void itemClicked(StbCategoryFragment.Type id) {
            // A click on the folded list only expands it. A click on the expanded list, or moving
            // the selection, switches the category through setCategory.
            if (categoryFragment.isFolded())
                expandCategories();
            else
                setCategory(id);
        }

        @Override
        public void itemSelected(StbCategoryFragment.Type id) {
            setCategory(id);
        }
    };

    /**
     * Moves the channel highlight with wrap-around. An open billing page (shown for a denied
     * channel) is closed and its row unchecked first. When selectPrev reports it is already at the
     * top, the last row becomes current; with 10 rows, pressing up at row 0 lands on row 9.
     * Returning true consumes the key.
     */
    private View.OnKeyListener channelsKeyListener = new ListKeyListener() {
        @Override
        protected boolean keyUp() {
            // Выбрать предыдущий канал, или последний если у нас был первый
            if (billingFragmentWrapper.getVisibility() == View.VISIBLE) {
                hideBilling();
                channelsFragmentList.setItemChecked(channelsFragmentList.getCheckedItemPosition(), false);
            }
            if (channelsFragment.selectPrev()) {
                ChannelCursor prevChannel = (ChannelCursor) channelsFragmentList.getItemAtPosition(channelsFragmentList.getSelectedItemPosition());
                channelsFragment.setCurrentChannel(prevChannel.getCnId());

            } else if (channelsFragmentList.getCount() > 0) {
                ChannelCursor prevChannel = (ChannelCursor) channelsFragmentList.getItemAtPosition(channelsFragmentList.getCount() - 1);
                channelsFragment.setCurrentChannel(prevChannel.getCnId());

            }
            return true;
        }

        @Override
        protected boolean keyDown() {
            // Выбрать следующий канал, или первый если уже выбран последний
            if (billingFragmentWrapper.getVisibility() == View.VISIBLE) {
                hideBilling();
                channelsFragmentList.setItemChecked(channelsFragmentList.getCheckedItemPosition(), false);
            }
            // Mirror of keyUp: past the last row the highlight wraps to row 0. An empty list
            // (getCount 0) leaves everything unchanged.
            if (channelsFragment.selectNext()) {
                ChannelCursor nextChannel = (ChannelCursor) channelsFragmentList.getItemAtPosition(channelsFragmentList.getSelectedItemPosition());
                channelsFragment.setCurrentChannel(nextChannel.getCnId());

            } else if (channelsFragmentList.getCount() > 0) {
                ChannelCursor nextChannel = (ChannelCursor) channelsFragmentList.getItemAtPosition(0);
                channelsFragment.setCurrentChannel(nextChannel.getCnId());
            }
            return true;
        }

        @Override
        protected void keyLeft() {
            // Closes the billing page first. If neither schedule nor calendar is showing, focus
            // goes back to an expanded category list; otherwise only the calendar and schedule
            // close, leaving focus in the channel list.
            if (billingFragmentWrapper.getVisibility() == View.VISIBLE) {
                hideBilling();
                channelsFragmentList.setItemChecked(channelsFragmentList.getCheckedItemPosition(), false);
            }
            if (!(scheduleFragmentWrapper.isShown()
                    || calendarFragmentWrapper.isShown())) {
                expandCategories();
            } else {
                hideCalendar();
            }
        }

        @Override
        protected void keyRight() {
            // openScheduleForChannel returns at once for a null or empty cursor, so pressing right
            // with no selected row does nothing.
            ChannelCursor channel = (ChannelCursor) channelsFragmentList.getSelectedItem();
            openScheduleForChannel(channel);
        }
    };

    private ChannelsFragment.ChannelsFragmentListener channelsFragmentListener = new ChannelsFragment.ChannelsFragmentListener() {
        @Override
        public void onChannelSelected(long id, boolean isDenied, int allowedTill) {
            boolean hasSchedule = false;
            if (channelsListTouched) {
                delayHidingCategories();
                if (!categoryFragment.isFolded())
                    foldCategories();

                if (!isDenied) {
                    // Reads the touched row through getClickedPosition, because the list's
                    // selected position does not follow touches.
                    ChannelCursor channelCursor = (ChannelCursor) channelsFragmentList.getItemAtPosition(channelsFragment.getClickedPosition());
                    hasSchedule = channelCursor.getHasSchedule() == 1;
                    if (hasSchedule) {
                        openScheduleForChannel(channelCursor);
                        channelsListTouched = false;
                        return;
                    }
                }
            }

            if (isDenied) {
                // Re-choosing the denied channel that is already playing only closes the overlays,
                // so its playback continues.
                if (id == simplePlayerFragment.getChannelId() && isPlaying) {

                    hideCategories();

                } else if (KidsObject.isKidsMode(getApplicationContext())) {
                    Log.d(TAG, "onChannelSelected in kids mode cnId: " + id + " is denied");
                    AlertDialog dialog = new AlertDialog.Builder(StbActivity.this)
                            .setMessage(2131624144)
                            .setCancelable(true)
                            .setNegativeButton(2131623997, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                    // The dialog is cancelable and the dismiss listener also fires on cancel.
                    // Every way of closing it therefore reopens the categories and channel list,
                    // keeping the child in the list.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showCategories(true);
                            showChannels();
                        }
                    });
                    dialog.show();
                    playerController.hide();
                } else if (categoryFragment.getContractorUri() != null && id > 0) {
                    Log.d(TAG, "onChannelSelected. cnId: " + id + " is denied");
                    channelsFragment.setCurrentChannel(id);

                    Uri uri = getOfficeUri(id);
                    if (uri != null)
                        showBilling(uri.toString());
                    // Keeps the denied channel's row checked while its billing page is open. The
                    // channel key listener and the billing focus listener uncheck it when the page
                    // closes.
                    channelsFragmentList.setItemChecked(channelsFragmentList.getSelectedItemPosition(), true);
                    billingFragment.requestFocus();
                }
            } else {
                Log.d(TAG, "onChannelSelected. cnId: " + id);
                loadChannelFrom = currentCategory;

                TrackingApi.Helper.setSessionParams(0, 0);
                simplePlayerFragment.playChannel(id);
                resetSelectedTracks();
                showPlayerController();
            }
        }
    };

    private View.OnKeyListener calendarKeyListener = new ListKeyListener() {
        @Override
        protected boolean keyUp() {
            calendarFragment.selectPrev();
            return true;
        }

        @Override
        protected boolean keyDown() {
            calendarFragment.selectNext();
            return true;
        }

        @Override
        protected void keyLeft() {
            // Checks the selected date row and sends focus back to the schedule list, the reverse
            // of scheduleKeyListener.keyRight. Nothing happens when no date is selected.
            Cursor sel = (Cursor) calendarFragmentList.getSelectedItem();
            if (sel != null) {
                calendarFragmentList.setItemChecked(sel.getPosition(), true);
                scheduleFragmentList.requestFocus();
            }
        }
    };

    private AdapterView.OnItemSelectedListener calendarItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Moving through dates with the keys reloads the schedule for the highlighted date at
            // once, and pushes the 40 s category hide timer back.
            delayHidingCategories();
            Calendar selectedDate = calendarFragment.getDate(position);
            scheduleFragment.setDate(selectedDate);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private ScheduleFragment.ScheduleItemClickListener scheduleItemClickListener = new ScheduleFragment.ScheduleItemClickListener() {
        @Override
        public void onOnAirClicked(long cnId) {
            TrackingApi.Helper.setSessionParams(0, 0);
            simplePlayerFragment.playChannel(cnId);
            loadChannelFrom = currentCategory;

            resetSelectedTracks();

            hideCategories();
            showPlayerController();
        }

        @Override
        public void onScheduleItemClicked(long tcId) {
            TrackingApi.Helper.setSessionParams(0, 0);
            simplePlayerFragment.playTelecast(tcId);

            resetSelectedTracks();

            hideCategories();
            showPlayerController();
        }

        @Override
        public void onFutureClicked(long tcId, Cursor program) {
            // Future programmes only schedule a notification, and only when
            // Utils.isLauncherInstalled() is true and kids mode is off. Otherwise the click does
            // nothing.
            if(Utils.isLauncherInstalled() && !KidsObject.isKidsMode(StbActivity.this))
                NotificationIdsStorage.scheduleNotification(StbActivity.this, program);
        }
    };

    /**
     * Moves through the schedule and crosses into the neighbouring day at either end. Reaching the
     * edge only arms moveNextPrev, and one more press at the edge switches the date. For example,
     * with date 3 checked and row 1 selected, the first up lands on row 0 and arms the flag. The
     * next up loads date 2 and focuses its end through requestFocus(-1).
     */
    private View.OnKeyListener scheduleKeyListener = new ListKeyListener() {
        private boolean moveNextPrev = false;

        @Override
        protected boolean keyUp() {
            scheduleFragment.selectPrev();

            if(scheduleFragment.getListView().getSelectedItemPosition() == 0) {
                int checkedPos = calendarFragment.getListView().getCheckedItemPosition();

                // Index 0 is the first date, so there is nothing earlier to switch to. In keyDown,
                // a checkedPos of -1 (nothing checked) is also excluded.
                if (checkedPos > 0) {
                    if(!moveNextPrev)
                        moveNextPrev = true;
                    else {
                        switchToDate(checkedPos - 1);
                        scheduleFragment.requestFocus(-1);
                    }
                }
            } else {
                moveNextPrev = false;
            }

            return true;
        }

        @Override
        protected boolean keyDown() {
            scheduleFragment.selectNext();
            ListView listView = scheduleFragment.getListView();
            if(listView.getSelectedItemPosition() == listView.getCount() - 1) {
                int checkedPos = calendarFragment.getListView().getCheckedItemPosition();
                if(checkedPos < calendarFragment.getListView().getCount() - 1 && checkedPos >= 0) {
                    if(!moveNextPrev)
                        moveNextPrev = true;
                    else {
                        switchToDate(checkedPos + 1);
                        scheduleFragment.requestFocus(1);
                    }
                }
            } else {
                moveNextPrev = false;
            }
            return true;
        }

        // Commits the highlighted programme as the schedule's selection, then moves focus to the
        // calendar, scrolled to the checked date.
        @Override
        protected void keyRight() {
            scheduleFragment.selectPosition(scheduleFragmentList.getSelectedItemPosition());
            calendarFragmentList.requestFocus();
            calendarFragmentList.setSelection(calendarFragmentList.getCheckedItemPosition());
        }

        @Override
        protected void keyLeft() {
            hideCalendar();
            channelsFragmentList.setItemChecked(channelsFragmentList.getCheckedItemPosition(), false);
            channelsFragmentList.requestFocus();
        }

        // Loads the new date into the schedule, then selects, checks and scrolls the calendar row
        // so both lists show the same day.
        private void switchToDate(int position) {
            Calendar selectedDate = calendarFragment.getDate(position);
            scheduleFragment.setDate(selectedDate);
            calendarFragment.getListView().setSelection(position);
            calendarFragment.getListView().setItemChecked(position, true);
            calendarFragment.getListView().smoothScrollToPosition(position);
        }
    };

    private View.OnKeyListener settingOnKeyListener = new ListKeyListener() {
        @Override
        protected void keyLeft() {
            expandCategories();
        }
    };

    /**
     * Distinct what codes for handler messages. handleMessage dispatches on them, and each show
     * method cancels its own code before posting again.
     */
    private int MESSAGE_HIDE_CATEGORIES = 1;
    private int MESSAGE_HIDE_VOLUME_CONTROL = 2;
    private int MESSAGE_APPLY_CHANNEL_NUMBER = 3;
    private int MESSAGE_HIDE_TRACK_VIEW = 4;
    private int MESSAGE_HIDE_CHANNEL_NUMBER_WRAPPER = 5;

    /**
     * Ids for the cursor loaders. restartLoader with an id replaces any earlier load under that
     * id, and onCreateLoader/onLoadFinished branch on them.
     */
    private int LOADER_CURRENT_CHANNEL = 1;
    private int LOADER_PREV_CHANNEL = 2;
    private int LOADER_CHANNEL_BY_NUMBER = 3;
    private int LOADER_LAST_CHANNEL = 4;
    private int LOADER_RELATED = 5;
    private int LOADER_RUBRIC_BY_TELECAST = 6;
    private int LOADER_CONFIRM_BLOCKING_CHANNEL = 7;


    /**
     * 1 while a billing PIN-authorization page opened from the settings category is showing,
     * otherwise 2. requestCategoryFocus uses it to focus the billing page or the settings list.
     */
    private int currentSettingSubcategory = 2;
    private SettingFragment.SettingFragmentListener settingFragmentListener = new SettingFragment.SettingFragmentListener() {
        @Override
        public void changePinClicked() {
            PinCode.getPinCode(StbActivity.this, new PinCode.PinCodeCheckCallbacks() {
                @Override
                public void userPinCodeExist() {
                    PinCode.showPinCodeDialog(getFragmentManager(), PinCodeDialogFragment.DialogType.changePin, new PinCode.PinCodeDialogButtonClickCallbacks() {
                        @Override
                        public void okButtonClickWithValidData(String pinCode) {
                            PinCode.savePinCode(StbActivity.this, pinCode, null);
                        }

                        @Override
                        public void noButtonClick() {

                        }
                    });
                }

                @Override
                public void userPinCodeNotExists() {

                }
            });

        }

        @Override
        public void renewPinClicked() {
            // Opens the PIN-authorization page with the closerenewpinfromsetting callback;
            // handleUrl creates a new PIN when that page returns. The settings panel hides only
            // when checkPinAuthorization actually opened the page; otherwise it showed its alert.
            currentSettingSubcategory = 1;
            Log.i(TAG, "Pin code not exists");

            String urlCallback = "http://closerenewpinfromsetting/";


            if (checkPinAuthorization(categoryFragment.getContractorUri(), urlCallback)) {
                hideSetting();
            }
        }

        @Override
        public void disablePinClicked() {
            // With a PIN, a valid entry flips the pin_disabled preference, and declining falls
            // into the renew flow. Without a PIN, the authorization page opens with the
            // closedisableenterpin callback, and handleUrl flips the preference after a successful
            // status check.
            PinCode.getPinCode(StbActivity.this, new PinCode.PinCodeCheckCallbacks() {
                @Override
                public void userPinCodeExist() {
                    PinCode.showPinCodeDialog(getFragmentManager(), PinCodeDialogFragment.DialogType.enterPin, new PinCode.PinCodeDialogButtonClickCallbacks() {

                        @Override
                        public void okButtonClickWithValidData(String pinCode) {
                            boolean pinStatus = Preferences.getBoolean(StbActivity.this, "pin_disabled");
                            Preferences.setBoolean(StbActivity.this, "pin_disabled", !pinStatus);

                            settingFragment.reloadData();

                        }

                        @Override
                        public void noButtonClick() {
                            settingFragmentListener.renewPinClicked();
                        }
                    });
                }

                @Override
                public void userPinCodeNotExists() {
                    currentSettingSubcategory = 1;
                    Log.e(TAG, "Pin code not exists");
                    String urlCallback = "http://closedisableenterpin/";

                    if (checkPinAuthorization(categoryFragment.getContractorUri(), urlCallback)) {
                        hideSetting();
                    }
                }
            });
        }

        @Override
        public void disablePornoCat() {
            // Flips the porno_disabled preference, then reloads the settings data and the category
            // list. The list stays folded with the setting item selected, so focus stays in
            // settings.
            boolean pornoDisabled = Preferences.getBoolean(StbActivity.this, "porno_disabled");
            Preferences.setBoolean(StbActivity.this, "porno_disabled", !pornoDisabled);
            settingFragment.reloadData();

            categoryFragment.categoryReload(StbCategoryFragment.Type.setting);
            categoryFragment.fold();
            categoryFragment.setSelection(StbCategoryFragment.Type.setting);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and fragments are looked up and their listeners attached before handleIntent or
        // any playback starts, because the player callbacks touch playerController, the channel
        // list and the number overlay.
        super.onCreate(savedInstanceState);

        setContentView(2131492980);
        AdsManager.preload(getApplicationContext());  // prefetch ads

        ApplicationRegistrar.registerIfNeeded(getApplicationContext());

        // Must exist before any listener or show method posts a timed message.
        handler = new Handler(this);
        nextTelecastView = (StbNextTelecastView) findViewById(R.id.next_telecast_view);
        nextTelecastView.setListener(new StbNextTelecastView.Listener() {
            @Override
            public void playNextTelecast(long telecastId, boolean manually) {
                simplePlayerFragment.selectMedia(telecastId, manually);
            }
        });

        playerController = (StbPlayerController) findViewById(R.id.player_controller);
        playerController.setSettingsListener(settingsPanelListener);
        playerController.setRelatedListener(relatedPanelListener);
        playerController.setBlockedContentListener(blockedContentListener);

        // When playback ends and a following telecast exists, it is offered in nextTelecastView.
        // Otherwise the same channel restarts live, with the view-from session value kept and 1 as
        // the second param.
        playerController.setCompletionBehaviour(new PlayerController.CompletionBehaviour() {
            @Override
            public void onCompleted(Telecast next) {
                playerController.hide();
                if (next != null) {
                    nextTelecastView.show(next);
                } else {
                    TrackingApi.Helper.setSessionParams(TrackingApi.Helper.getViewFrom(), 1);
                    simplePlayerFragment.playChannel(simplePlayerFragment.getChannelId());
                }
            }
        });

        simplePlayerFragment = (SimplePlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player_fragment);
        simplePlayerFragment.setListener(simplePlayerFragmentListener);
        simplePlayerFragment.setMediaController(playerController);

        playerController.setFitMode(simplePlayerFragment.getFitMode());

        categoryFragmentWrapper = (View) findViewById(R.id.stb_category_fragment_wrapper);
        categoryFragmentWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (categoryFragment.isFolded())
                    expandCategories();
            }
        });
        categoryFragment = (StbCategoryFragment) getSupportFragmentManager().findFragmentById(R.id.stb_category_fragment);
        categoryFragment.setListener(categoryFragmentListener);
        categoryFragmentList = categoryFragment.getListView();
        categoryFragmentList.setOnKeyListener(categoryKeyListener);
        // Focus landing on the category list while collections are showing expands the list, so
        // the user sees every category instead of the folded strip.
        categoryFragmentList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    if (collectionFragmentWrapper.isShown())
                        expandCategories();
            }
        });
        channelsFragmentWrapper = (View) findViewById(R.id.stb_channels_fragment_wrapper);
        channelsFragment = (ChannelsFragment) getSupportFragmentManager().findFragmentById(R.id.stb_channels_fragment);
        channelsFragment.setListener(channelsFragmentListener);
        channelsFragmentList = channelsFragment.getListView();
        channelsFragmentList.setOnKeyListener(channelsKeyListener);
        channelsFragmentList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only records the touch. Returning false lets the list still process it, so the
                // click then reaches onChannelSelected.
                channelsListTouched = true;
                return false;
            }
        });
        calendarFragmentWrapper = findViewById(R.id.stb_calendar_fragment_wrapper);
        calendarFragment = (CalendarFragment) getSupportFragmentManager().findFragmentById(R.id.stb_calendar_fragment);
        calendarFragmentList = calendarFragment.getListView();
        calendarFragmentList.setOnItemSelectedListener(calendarItemSelectedListener);
        calendarFragmentList.setOnKeyListener(calendarKeyListener);
        calendarFragmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                delayHidingCategories();
                Calendar selectedDate = calendarFragment.getDate(position);
                scheduleFragment.setDate(selectedDate);
            }
        });
        scheduleFragmentWrapper = findViewById(R.id.stb_schedule_fragment_wrapper);
        scheduleFragment = (ScheduleFragment) getSupportFragmentManager().findFragmentById(R.id.stb_schedule_fragment);
        scheduleFragment.setListener(scheduleItemClickListener);
        scheduleFragmentList = scheduleFragment.getListView();
        scheduleFragmentList.setOnKeyListener(scheduleKeyListener);

        collectionFragmentWrapper = (View) findViewById(R.id.collection_fragment_wrapper);
        collectionFragment = (CollectionFragment) getSupportFragmentManager().findFragmentById(R.id.collection_fragment);
        // Plays a collection telecast with the collection id as the tracking session param.
        // Scrolling re-shows collections, which also pushes back the category hide timer.
        collectionFragment.setCollectionListener(new CollectionFragment.CollectionListener() {
            @Override
            public void onClick(long collectionId, long id) {
                hideCategories();
                TrackingApi.Helper.setSessionParams(1, 0, collectionId);
                simplePlayerFragment.playTelecast(id);
            }

            @Override
            public void onScroll() {
                showCollections();
            }
        });

        billingFragmentWrapper = (View) findViewById(R.id.stb_billing_fragment_wrapper);
        billingFragment = (BillingFragment) getSupportFragmentManager().findFragmentById(R.id.stb_billing_fragment);
        // These callback URLs must match the ones given to PrivateOffice.UriBuilder in
        // getOfficeUri, checkPinAuthorization and the settings and porno flows. handleUrl receives
        // them when the web page navigates there.
        billingFragment.addHandledUrl("http://close/");
        billingFragment.addHandledUrl("http://closedisableenterpin/");
        billingFragment.addHandledUrl("http://closerenewpinfromsetting/");
        billingFragment.addHandledUrl("http://closepinfrombilling/");

        final Context context = getApplicationContext();

        billingFragment.setListener(new WebviewFragment.WebviewFragmentListener() {

            @Override
            public void onError(int error, String url) {
            }

            @Override
            public void onPageFinishLoading(WebView view) {
            }

            @Override
            public void handleUrl(String url) {
                if (url.equals("http://close/"))
                    hideBilling();

                // Return from the porno PIN authorization. After a successful status check a new
                // PIN is generated, saved and shown. Accepting opens the channels, and declining
                // offers the change dialog, whose save or cancel also opens them. A failed check
                // resets the subcategory to 0 and closes the page.
                if (url.equals("http://closepinfrombilling/")) {
                    hideBilling();
                    currentPornoSubcategory = 0;

                    PinCode.checkAuthoriseStatus(StbActivity.this, categoryFragment.getContractorUri(), new PinCode.CheckPinStatusCallbacks() {
                        @Override
                        public void onOkStatus() {
                            PinCode.savePinCode(StbActivity.this, PinCode.generatePinCode(), new PinCode.PinCodeSaveCallbacks() {
                                @Override
                                public void pinCodeSaveSuccess() {
                                    PinCode.showPinCodeDialog(getFragmentManager(), PinCodeDialogFragment.DialogType.showPin, new PinCode.PinCodeDialogButtonClickCallbacks() {
                                        @Override
                                        public void okButtonClickWithValidData(String pinCode) {
                                            showPornoChannels();
                                        }

                                        @Override
                                        public void noButtonClick() {
                                            PinCode.showPinCodeDialog(getFragmentManager(), PinCodeDialogFragment.DialogType.changePin, new PinCode.PinCodeDialogButtonClickCallbacks() {
                                                @Override
                                                public void okButtonClickWithValidData(String pinCode) {
                                                    PinCode.savePinCode(StbActivity.this, pinCode, new PinCode.PinCodeSaveCallbacks() {
                                                        @Override
                                                        public void pinCodeSaveSuccess() {
                                                            showPornoChannels();
                                                        }

                                                        @Override
                                                        public void pinCodeSaveError() {

                                                        }
                                                    });
                                                }

                                                @Override
                                                public void noButtonClick() {

                                                    showPornoChannels();

                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void pinCodeSaveError() {

                                }
                            });
                        }

                        @Override
                        public void onErrorStatus() {
                            currentPornoSubcategory = 0;
                            hideBilling();
                        }
                    });
                }

                // Return from authorization in the disable-PIN flow: settings come back
                // (subcategory 2), and only a successful status check flips pin_disabled.
                if (url.equals("http://closedisableenterpin/")) {
                    currentSettingSubcategory = 2;
                    hideBilling();
                    showSetting();
                    PinCode.checkAuthoriseStatus(StbActivity.this, categoryFragment.getContractorUri(), new PinCode.CheckPinStatusCallbacks() {
                        @Override
                        public void onOkStatus() {
                            boolean pinStatus = Preferences.getBoolean(context, "pin_disabled");
                            Preferences.setBoolean(context, "pin_disabled", !pinStatus);
                            settingFragment.reloadData();

                        }

                        @Override
                        public void onErrorStatus() {
                        }
                    });

                }

                // Return from authorization in the renew flow: a fresh PIN is generated, saved and
                // shown. Declining it chains into changePinClicked, and focus goes back to the
                // settings list either way.
                if (url.equals("http://closerenewpinfromsetting/")) {
                    currentSettingSubcategory = 2;
                    hideBilling();
                    showSetting();

                    PinCode.checkAuthoriseStatus(StbActivity.this, categoryFragment.getContractorUri(), new PinCode.CheckPinStatusCallbacks() {
                        @Override
                        public void onOkStatus() {
                            PinCode.savePinCode(StbActivity.this, PinCode.generatePinCode(), new PinCode.PinCodeSaveCallbacks() {
                                @Override
                                public void pinCodeSaveSuccess() {
                                    settingFragment.reloadData();

                                    PinCode.showPinCodeDialog(getFragmentManager(), PinCodeDialogFragment.DialogType.showPin, new PinCode.PinCodeDialogButtonClickCallbacks() {
                                        @Override
                                        public void okButtonClickWithValidData(String pinCode) {

                                            settingFragmnetList.requestFocus();
                                        }

                                        @Override
                                        public void noButtonClick() {
                                            settingFragmentListener.changePinClicked();
                                            settingFragmnetList.requestFocus();
                                        }
                                    });
                                }

                                @Override
                                public void pinCodeSaveError() {

                                }
                            });
                        }

                        @Override
                        public void onErrorStatus() {

                        }
                    });
                }
            }

            @Override
            public void onReceivedTitle(String title) {

            }
        });

        billingFragment.getView().findViewById(R.id.selfContractorWrapper).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // When focus leaves the billing page's contractor block, a page opened from the
                // channel list closes. Focus returns to the list on the next handler pass, after
                // the page is hidden and only if the list is still visible. Otherwise the category
                // list expands.
                if (!hasFocus){
                    if (channelsFragmentWrapper.getVisibility() == View.VISIBLE){
                        channelsFragmentList.setItemChecked(channelsFragmentList.getCheckedItemPosition(), false);
                        hideBilling();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (channelsFragmentWrapper.getVisibility() == View.VISIBLE){
                                    channelsFragmentList.requestFocus();
                                }
                            }
                        });
                    } else {
                        expandCategories();
                    }
                    // Calls update on the channels provider with no values, selection "contractor"
                    // and the contractor id as the only argument.
                    long id = categoryFragment.getContractorId();
                    Uri uri = TvContentProviderContract.channels();
                    getContentResolver().update(uri, null, "contractor", new String[]{String.valueOf(id)});

                }
            }
        });



        settingFragment = (SettingFragment) getSupportFragmentManager().findFragmentById(R.id.stb_settings_fragment);
        settingFragmentWrapper = findViewById(R.id.stb_setting_fragment_wrapper);
        settingFragmnetList = settingFragment.getListView();
        settingFragmnetList.setOnKeyListener(settingOnKeyListener);
        settingFragment.setSettingFragmentListener(settingFragmentListener);

        volumeControl = (VolumeControl) findViewById(R.id.volume_control);
        volumeControl.setListener(new VolumeControl.VolumeControlListener() {
            @Override
            public void change() {
                showVolumeControl();
            }
        });

        channelNumberWrapper = findViewById(R.id.channel_number_wrapper);
        channelNumber = (TextView) findViewById(R.id.channel_number);

        trackListViewWrapper = findViewById(R.id.track_list_view_wrapper);
        trackListView = (ListView) findViewById(R.id.track_list_view);
        trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter identity tells which list was open. The chosen track is applied, the
                // index remembered for the next opening, and the list closes.
                if (parent.getAdapter().equals(audioTrackInfoAdapter)) {
                    selectedAudioTrackPosition = position;
                    simplePlayerFragment.setTrack((TrackInfo) audioTrackInfoAdapter.getItem(position));
                    audioTrackInfoAdapter.setSelectedPosition(selectedAudioTrackPosition);
                } else if (parent.getAdapter().equals(subtitleTrackInfoAdapter)) {
                    selectedSubtitleTrackPosition = position;
                    simplePlayerFragment.setTrack((TrackInfo) subtitleTrackInfoAdapter.getItem(position));
                    subtitleTrackInfoAdapter.setSelectedPosition(selectedSubtitleTrackPosition);
                }

                hideTrackWidget();
            }
        });
        trackListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection move restarts the 10 s hide timer through showTrackWidget, so the
                // list stays open while the user is browsing it.
                showTrackWidget();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        receiver = new NetworkChangeReceiver();

        // The remote controllers are built and attached only when the peersay receiver is
        // installed, and onDestroy detaches them. Next and previous are ignored during ads, and
        // stop also finishes the activity.
        if(RemoteCommandReceiver.isPeersayInstalled(this)) {
            remoteController = new PlayerRemoteController();
            simplePlayerFragment.setRemoteController(remoteController);
            remoteContentController = new PlayContentController();
            remoteContentController.setListener(new PlayContentController.Listener() {
                @Override
                public void onNext() {
                    if(!playingAdvertisement)
                        playerController.next();
                }

                @Override
                public void onPrevious() {
                    if(!playingAdvertisement)
                        playerController.prev();
                }

                @Override
                public void onStop() {
                    simplePlayerFragment.stop();
                    finish();
                }
            });
            RemoteCommandReceiver.attachController(remoteController);
            RemoteCommandReceiver.attachController(remoteContentController);
            RemoteCommandReceiver.attachController(DialogsRemoteController.sharedInstance());
        }

        foldCategories();

        // Intent extras take priority. Without them, a fresh start (no saved state) resumes the
        // last channel unless the kids age changed, using LOADER_LAST_CHANNEL. If lastChannel is 0
        // it falls back to the next channel; currentCategory is still all here, so favourites are
        // not used.
        if (!handleIntent(getIntent())) {
            if (savedInstanceState == null) {
                long lastChannel = 0;
                if (!KidsObject.isAgeChanged())
                    lastChannel = simplePlayerFragment.getLastChannel();
                TrackingApi.Helper.setSessionParams(0, 2);
                if (lastChannel == 0) {
                    playNextChannel(currentCategory == StbCategoryFragment.Type.fav);
                } else {
                    playLastChannel();
                    loadChannelFrom = currentCategory;
                }
            }
        }
        toggleFullScreen();
    }


    @Override
    public void setTheme(int theme) {
        // Ignores the requested theme and picks one of two fixed themes by kids mode alone.
        int newTheme;

        if (KidsObject.isKidsMode(this)){
            Log.d(TAG, "kids theme");
            newTheme = 2131689480;
        } else {
            Log.d(TAG, "normal stb theme");
            newTheme = 2131689481;
        }

        super.setTheme(newTheme);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Hides the next-telecast offer and detaches the remote controllers so the receiver stops
        // calling into this activity.
        nextTelecastView.hide();

        detachPeerSayControllers();
    }

    private void detachPeerSayControllers() {
        if(remoteContentController != null) {
            RemoteCommandReceiver.detachController(remoteContentController);
            remoteContentController.setListener(null);
            remoteContentController = null;
        }

        if(remoteController != null) {
            RemoteCommandReceiver.detachController(remoteController);
            remoteController.setPlayer(null);
            remoteController = null;
        }

        // The shared dialogs controller is detached even when it was never attached, because
        // onCreate attaches it only with peersay installed.
        RemoteCommandReceiver.detachController(DialogsRemoteController.sharedInstance());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private boolean handleIntent(Intent intent) {
        boolean hasExtras = false;
        // telecastId takes priority. channelId falls back to the cnId extra and then to 0. Returns
        // true when either id is non-zero; a negative telecastId with no channel id returns true
        // without starting playback.
        long tvContentId = intent.getLongExtra("telecastId", 0);
        long cnId = intent.getLongExtra("channelId", intent.getLongExtra("cnId", 0));

        if (cnId != 0 || tvContentId != 0) {

            if (tvContentId > 0) {
                // A running player is stopped before a telecast starts. The channel path calls
                // playChannel without stopping first.
                if(simplePlayerFragment.getState() != AbstractMediaPlayer.PlayerState.STOPPED) {
                    simplePlayerFragment.stop();
                }

                TrackingApi.Helper.setSessionParams(11, 0);
                simplePlayerFragment.playTelecast(tvContentId);

            } else if (cnId != 0) {
                TrackingApi.Helper.setSessionParams(11, 0);
                simplePlayerFragment.playChannel(cnId);

            }

            hasExtras = true;
        }

        return hasExtras;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event pushes the 40 s category hide timer back, so overlays stay while the
        // user is pressing keys.
        delayHidingCategories();

        int keyCode = event.getKeyCode();
        boolean isDown  = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean isUp = event.getAction() == KeyEvent.ACTION_UP;
        boolean firstDown = isDown && event.getRepeatCount() == 0;

        if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if (!playingAdvertisement) {
                if (isDown) {
                    int newChannelNumber;
                    long oldIndex;

                    // Restores the category the playing channel came from, so up/down walk the
                    // same list it was started from.
                    if (currentCategory != loadChannelFrom) {
                        currentCategory = loadChannelFrom;
                        setViewMode();
                    }

                    oldIndex = channelsFragment.getCurrentChannel();
                    newChannelNumber = -1;

                    if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP)
                        newChannelNumber = channelsFragment.switchToNextChannel(oldIndex);
                    else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN)
                        newChannelNumber = channelsFragment.switchToPrevChannel(oldIndex);

                    // A valid number is shown and applied 650 ms after key down. The matching key
                    // up reschedules it to 300 ms, so a quick tap switches sooner; for example, a
                    // release 100 ms after the press applies at about 400 ms. A result of -1
                    // resets the source category to all and requires the PIN again.
                    if (newChannelNumber > -1) {
                        hideCategories();
                        playerController.hide();
                        channelNumber.setText(String.valueOf(newChannelNumber));
                        channelNumberWrapper.setVisibility(View.VISIBLE);
                        handler.removeMessages(MESSAGE_APPLY_CHANNEL_NUMBER);
                        handler.sendEmptyMessageDelayed(MESSAGE_APPLY_CHANNEL_NUMBER, 650);
                        handler.removeMessages(MESSAGE_HIDE_CHANNEL_NUMBER_WRAPPER);
                        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CHANNEL_NUMBER_WRAPPER, 10000);

                    } else {
                        loadChannelFrom = StbCategoryFragment.Type.all;
                        PinCode.setStatus(PinCode.Status.require);
                    }

                } else if (isUp) {
                    handler.removeMessages(MESSAGE_APPLY_CHANNEL_NUMBER);
                    handler.sendEmptyMessageDelayed(MESSAGE_APPLY_CHANNEL_NUMBER, 300);
                }
            }

            // Channel keys are always consumed, including during ads, so they never reach the
            // focused view.
            return true;

        } else if (isDown && (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {
            // Only key downs reach this branch. Releases of these media keys go on to
            // super.dispatchKeyEvent.
            if (!playingAdvertisement) {
                playerController.dispatchKeyEvent(event);
                showPlayerController();
            }

            return true;

        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)) {
            return volumeControl.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_ZOOM_IN) {
            return playerController.dispatchKeyEvent(event);
        } else if ((
            (keyCode == KeyEvent.KEYCODE_0)
            || (keyCode == KeyEvent.KEYCODE_1)
            || (keyCode == KeyEvent.KEYCODE_2)
            || (keyCode == KeyEvent.KEYCODE_3)
            || (keyCode == KeyEvent.KEYCODE_4)
            || (keyCode == KeyEvent.KEYCODE_5)
            || (keyCode == KeyEvent.KEYCODE_6)
            || (keyCode == KeyEvent.KEYCODE_7)
            || (keyCode == KeyEvent.KEYCODE_8)
            || (keyCode == KeyEvent.KEYCODE_9)
            )
            && billingFragmentWrapper.getVisibility() != View.VISIBLE) {

            // Digits are ignored while the billing page is visible, so they reach its web form,
            // and only the first down of each press is used.
            if (isDown && event.getRepeatCount() == 0 && !playingAdvertisement) {
                dispatchDigitKeyEvent(event);
            }

            return true;

        } else if (keyCode == KeyEvent.KEYCODE_F3) {
            if (isDown) {
                if (isPlaying) {
                    if (trackListViewWrapper.getVisibility() == View.GONE) {
                        if (audioTracks == null || audioTracks.length <= 1) {
                            // not active for 1 sound dialog
                        } else {
                            trackListView.setAdapter(audioTrackInfoAdapter);
                            trackListView.setSelection(audioTrackInfoAdapter.getSelectedPosition());
                            audioTrackInfoAdapter.setSelectedPosition(selectedAudioTrackPosition);
                            trackListViewWrapper.requestFocus();
                            showTrackWidget();
                        }
                    } else {
                        hideTrackWidget();
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_F2) {
            if (isDown) {
                if (isPlaying) {
                    if (trackListViewWrapper.getVisibility() == View.GONE) {
                        if (subtitleTracks == null || subtitleTracks.length <= 1) {
                            // not active for 1 subtitle dialog
                        } else {
                            trackListView.setAdapter(subtitleTrackInfoAdapter);
                            trackListView.setSelection(subtitleTrackInfoAdapter.getSelectedPosition());
                            subtitleTrackInfoAdapter.setSelectedPosition(selectedSubtitleTrackPosition);
                            trackListViewWrapper.requestFocus();
                            showTrackWidget();
                        }
                    } else {
                        hideTrackWidget();
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_F4) {
            if (isDown) {
                if (!playingAdvertisement) {
                    // Rot is called on the player fragment. Only when it returns true do the
                    // overlays close and the controller show.
                    if (simplePlayerFragment.Rot()) {
                        hideCategories();
                        showPlayerController();
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_INFO) {
            if (firstDown) {
                if (playerController.isShown())
                    playerController.hide();
                else
                    showPlayerController();
            }
        } else if (keyCode == KeyEvent.KEYCODE_PROG_BLUE) {
            if (firstDown) {
                // The favourite star is pressed only when neither a porno nor an intersection
                // channel is playing.
                if(!simplePlayerFragment.isPornoChannelPlayed() && !simplePlayerFragment.isIntersectionChannelPlayed()) {
                    showPlayerController();
                    playerController.performFavStarClick();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_LEFT) {
            // Left or right first dismisses the next-telecast offer. Returning false stops that
            // press from also moving focus.
            if (nextTelecastView.getVisibility() == View.VISIBLE) {
                nextTelecastView.hide();
                return false;
            }
            return super.dispatchKeyEvent(event);
        }

        return super.dispatchKeyEvent(event);
    }

    void switchChannel(int number) {
        TrackingApi.Helper.setSessionParams(0, 0);
        // A number switch away from a temporarily unlocked porno category requires the PIN again.
        if(currentCategory == StbCategoryFragment.Type.porno
                && PinCode.getStatus() == PinCode.Status.temporarilyDisable){
            PinCode.setStatus(PinCode.Status.require);

        }
        String selection = "all";

        if (loadChannelFrom == StbCategoryFragment.Type.intersections) {
            selection = "intersections";
        } else if (loadChannelFrom == StbCategoryFragment.Type.porno) {
            selection = "porno";
        }

        Bundle args = new Bundle();
        args.putInt("number", number);
        args.putString("selection", selection);

        // restartLoader replaces any number lookup still running, so only the last typed or
        // stepped number is applied.
        getSupportLoaderManager().restartLoader(LOADER_CHANNEL_BY_NUMBER, args, this);
    }

    /**
     * True while the user is typing digits. The first digit clears whatever number the overlay was
     * showing.
     */
    private boolean startDigitInput = false;

    /**
     * Appends the digit and falls back to the lone digit when the result exceeds the list size.
     * With 50 channels, typing 4 then 7 gives 47, and a third digit 3 gives 473 > 50, so the text
     * becomes "3". The text therefore stays at or below the channel count and parseInt cannot
     * overflow.
     */
    private void dispatchDigitKeyEvent(KeyEvent event) {

        if (!startDigitInput) {
            channelNumber.setText("");
            startDigitInput = true;

        }

        channelNumberWrapper.setVisibility(View.VISIBLE);
        // Typed numbers refer to the full channel list, so both the shown and the remembered
        // category switch to all.
        currentCategory = StbCategoryFragment.Type.all;
        loadChannelFrom = StbCategoryFragment.Type.all;
        setViewMode();
        playerController.hide();
        hideCategories();

        String newNumber = (String) channelNumber.getText() + String.valueOf(event.getNumber());

        int count = channelsFragmentList.getCount();
        int channel = Integer.parseInt(newNumber);
        if (channel > count) {
            newNumber = String.valueOf(event.getNumber());
            channel = Integer.parseInt(newNumber);
        }

        channelNumber.setText(newNumber);
        handler.removeMessages(MESSAGE_APPLY_CHANNEL_NUMBER);
        // Apply is queued before hide with the same 2000 ms delay, so it runs first and still sees
        // the typed text. The hide then clears it.
        handler.sendEmptyMessageDelayed(MESSAGE_APPLY_CHANNEL_NUMBER, 2000);
        if (channel == Integer.parseInt(channelNumber.getText().toString())){
            handler.removeMessages(MESSAGE_HIDE_CHANNEL_NUMBER_WRAPPER);
            handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CHANNEL_NUMBER_WRAPPER, 2000);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each tap handles the topmost overlay: it hides the controller, then the track list, then
        // the volume control. If none of these is showing, the tap shows the controller.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (playerController.isShowing())
                playerController.hide();
            else if (trackListView.isShown())
                hideTrackWidget();
            else if (volumeControl.isShown())
                hideVolumeControl();
            else
                showPlayerController();
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean consumed = super.onGenericMotionEvent(event);
        // Unconsumed generic motion, such as scroll, goes to the volume control while it is
        // visible.
        if (!consumed && volumeControl.isShown())
            consumed = volumeControl.onGenericMotionEvent(event);

        // A pointer within 20 px of the left edge opens the folded category overlay when nothing
        // else is showing. The collection category shows its collections. Billing and setting fall
        // back to all so the channel list appears.
        if (!consumed && event.getAxisValue(MotionEvent.AXIS_X) < 20) {
            if (!categoryFragmentWrapper.isShown() && !playerController.isShown() && !playingAdvertisement) {
                if (currentCategory == StbCategoryFragment.Type.collection) {
                    showCollections();
                }else {
                    if (currentCategory == StbCategoryFragment.Type.billing || currentCategory == StbCategoryFragment.Type.setting) {
                        currentCategory = StbCategoryFragment.Type.all;
                        setViewMode();
                    }

                    showChannels();
                }
                foldCategories();
                showCategories(true);
            }
        }

        return consumed;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = super.onKeyDown(keyCode, event);
        boolean down  = event.getAction() == KeyEvent.ACTION_DOWN;

        // Runs only for keys no view consumed, only on the first down, and never during ads.
        if (!consumed && down && event.getRepeatCount() == 0 && !playingAdvertisement) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    playerController.hide();
                    showCategories(true);
                    showCurrentCategory();
                    if(!categoryFragment.isFolded())
                        foldCategories();
                    requestCategoryFocus();
                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if (playerController.isShown() && down) {
                        playerController.hide();
                        return true;
                    }

                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (!categoryFragmentWrapper.isShown() && !playerController.isShown()) {
                        showPlayerController();
                        return true;
                    }

                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_CTRL_RIGHT:
                    // Right with nothing showing opens the folded category strip and focuses the
                    // current category's content. Left below opens the expanded list without
                    // reselecting.
                    if (!categoryFragmentWrapper.isShown() && !playerController.isShown()) {
                        showCategories(true);
                        showCurrentCategory();

                        if(!categoryFragment.isFolded())
                            foldCategories();

                        requestCategoryFocus();
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_CTRL_LEFT:
                    if (!categoryFragmentWrapper.isShown() && !playerController.isShown()) {

                        showCategories(false);
                        showCurrentCategory();
                        expandCategories();
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_PROG_RED:
                    // Red blocks the highlighted channel only while the kids bottom sheet is
                    // expanded. With no highlighted row an error dialog shows and the key stays
                    // unconsumed.
                    if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        if (channelsFragment.getSelectedItemPosition() > -1) {
                            blockingChannel(channelsFragment.getSelectedItemId());
                            return true;
                        } else {
                            ErrorDialog.create(this, getResources().getText(2131624178)
                                    , getResources().getText(2131624177)).show();
                        }
                    }
                    break;
            }

        }
        return consumed;
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time. Billing gets first chance at its own web history when
        // focused; after that, the rest follows a fixed order of overlays ending in the default
        // back action.
        if (volumeControl.isShown()) {
            hideVolumeControl();
        } else if (billingFragmentWrapper.getVisibility() == View.VISIBLE) {
            if (!billingFragment.isFocused() || !billingFragment.goBack()) {
                // Billing opened as a category closes the whole category overlay. Billing opened
                // from a channel or PIN flow closes only the page.
                if (currentCategory == StbCategoryFragment.Type.billing) {
                    hideCategories();
                } else {
                    hideBilling();
                }

            }
        } else {
            // Leaving settings returns the subcategory to 2, so the next visit focuses the
            // settings list instead of a billing page.
            if (currentCategory == StbCategoryFragment.Type.setting)
                currentSettingSubcategory = 2;

            if (trackListViewWrapper.getVisibility() == View.VISIBLE) {
                hideTrackWidget();
            } else if (nextTelecastView.getVisibility() == View.VISIBLE) {
                nextTelecastView.hide();
            } else if (playerController.isShown()) {
                playerController.hide();
            } else if (collectionFragmentWrapper.getVisibility() == View.VISIBLE && !categoryFragmentList.isFocused()){
                showCategories(true);
                expandCategories();
            } else if (categoryFragmentWrapper.getVisibility() == View.VISIBLE){
                hideCategories();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPause() {
        // Pairs with registerReceiver in onResume.
        unregisterReceiver(receiver);

        PinCode.resetState();

        // Drops the kids time-limit listener set in onResume, so it does not hold this activity.
        KidsObject.setKidsModeListener(null);

        // Drops a pending typed number so no channel switch fires while paused.
        if (handler.hasMessages(MESSAGE_APPLY_CHANNEL_NUMBER))
            handler.removeMessages(MESSAGE_APPLY_CHANNEL_NUMBER);

        super.onPause();
    }

    @Override
    protected void onResume() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, intent);
        // Hides these overlays on every resume, then resumes the player.
        categoryFragmentWrapper.setVisibility(View.GONE);
        billingFragmentWrapper.setVisibility(View.GONE);
        channelsFragmentWrapper.setVisibility(View.GONE);
        scheduleFragmentWrapper.setVisibility(View.GONE);
        settingFragmentWrapper.setVisibility(View.GONE);


        simplePlayerFragment.resetPositionIfNeeded();
        simplePlayerFragment.play();

        super.onResume();

        // In kids mode, an age change switches to channel 1 of the current selection, forgets the
        // previous channel and clears the flag so it happens once.
        if (KidsObject.isKidsMode(getApplicationContext()))
            if (KidsObject.isAgeChanged()) {
                switchChannel(1);
                simplePlayerFragment.clearPrevChannel();
                KidsObject.setAgeChanged(false);
            }

        // The time-limit callback finishes the activity, and onPause removes the listener again.
        KidsObject.setKidsModeListener(new KidsObject.KidsModeListener() {
            @Override
            public void onTimeLimitEnd() {
                finish();
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MESSAGE_HIDE_CATEGORIES) {
            hideCategories();
            return true;

        } else if (msg.what == MESSAGE_HIDE_VOLUME_CONTROL) {
            hideVolumeControl();
            return true;

        } else if (msg.what == MESSAGE_APPLY_CHANNEL_NUMBER) {
            // An empty text means the hide message already cleared it, and then nothing is
            // switched. startDigitInput resets either way so the next digit starts a new number.
            String number = (String) channelNumber.getText();
            if (!number.equals(""))
                switchChannel(Integer.parseInt(number));

            startDigitInput = false;
            return true;
        } else if (msg.what == MESSAGE_HIDE_TRACK_VIEW) {
            hideTrackWidget();
            return true;
        } else if (msg.what == MESSAGE_HIDE_CHANNEL_NUMBER_WRAPPER) {
            channelNumberWrapper.setVisibility(View.GONE);
            channelNumber.setText("");
            return true;
        } else
            return false;

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = null;
        String selection = null;

        // The "favourite" flag from playNextChannel becomes the provider selection; the number
        // lookup replaces it with its own "selection" arg.
        if (args != null && args.getBoolean("favourite", false)) {
            selection = "favourite";
        }

        // LOADER_CURRENT_CHANNEL builds the next-channel URI from the id playing at creation time.
        // LOADER_PREV_CHANNEL builds the previous-channel URI the same way.
        if (id == LOADER_CURRENT_CHANNEL) {
            uri = TvContentProviderContract.nextChannelUri(simplePlayerFragment.getChannelId());
        } else if (id == LOADER_PREV_CHANNEL) {
            uri = TvContentProviderContract.prevChannelUri(simplePlayerFragment.getChannelId());
        } else if (id == LOADER_CHANNEL_BY_NUMBER) {
            int number = args != null ? args.getInt("number") : 0;
            selection = args != null ? args.getString("selection") : null;

            uri = TvContentProviderContract.channelByNumberUri(number);
        } else if (id == LOADER_LAST_CHANNEL) {
            uri = TvContentProviderContract.lastChannelUri();

        } else if (id == LOADER_RELATED) {
            // Uses relatedRubric as set by the rubric result just before this loader is restarted.
            LongSparseArray<String> filter = relatedRubric.defaultFilter();
            uri = TvContentProviderContract.rubricItemsUri(relatedRubric.id, filter);

        } else if(id == LOADER_RUBRIC_BY_TELECAST) {
            long telecast = args.getLong("telecast");
            uri = TvContentProviderContract.rubricRelatedUri(telecast);

        } else if(id == LOADER_CONFIRM_BLOCKING_CHANNEL) {
            if (args != null) {
                long channelId = args.getLong("channelId");
                uri = TvContentProviderContract.channel(channelId);
            }
        }

        // Unknown ids, and a blocking request without args, fail here.
        if (uri == null)
            throw new IllegalArgumentException("No uri for loader " + id);

        return new CursorLoader(this, uri, null, selection, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        int id = loader.getId();

        if (id == LOADER_CURRENT_CHANNEL || id == LOADER_PREV_CHANNEL) {
            if (data.getCount() > 0) {
                // The channel results are CursorWrapper instances around a ChannelCursor,
                // unwrapped to read the cn id.
                ChannelCursor channel = (ChannelCursor) ((CursorWrapper) data).getWrappedCursor();
                channel.moveToFirst();
                long cnId = channel.getCnId();

                TrackingApi.Helper.setSessionParams(0, 0);
                simplePlayerFragment.playChannel(cnId);

                data.close();
            }
        } else if (id == LOADER_CHANNEL_BY_NUMBER) {

            if (data != null && data.getCount() > 0) {
                ChannelCursor channel = (ChannelCursor) ((CursorWrapper) data).getWrappedCursor();

                channel.moveToFirst();
                long cnId = channel.getCnId();
                int isDenied = channel.getIsDenied();
                if (cnId != 0) {
                    TrackingApi.Helper.setSessionParams(0, 0);
                    simplePlayerFragment.playChannel(cnId);
                    // The controller hides only for an allowed channel; for a denied one it is
                    // left as is.
                    if (isDenied == 0)
                        playerController.hide();
                }

                data.close();
            } else {
                // No channel with that number: a toast shows and the category reverts to the one
                // the current channel came from.
                Toast.makeText(getApplicationContext(), 2131624056, Toast.LENGTH_SHORT).show();
                currentCategory = loadChannelFrom;
                setViewMode();
            }
        } else if (id == LOADER_LAST_CHANNEL) {
            if (data.getCount() > 0) {
                data.moveToFirst();
                long cnId = data.getLong(data.getColumnIndex("cn_id"));

                TrackingApi.Helper.setSessionParams(0, 0);
                simplePlayerFragment.playChannel(cnId);

                data.close();
            }
        } else if (id == LOADER_RELATED) {
            if (data.getCount() > 0) {
                // The cursor goes to the related panel and is not closed here.
                playerController.setRelatedItems(relatedRubric.title, data);
            }
        } else if (id == LOADER_RUBRIC_BY_TELECAST){
            if (data != null && data.getCount() > 0) {
                data.moveToFirst();
                // Parses the Rubric from the JSON in the "data" column. The related loader starts
                // only when parsing yields a rubric.
                relatedRubric = Rubric.fromJson((data.getString(data.getColumnIndex("data"))));
                if(relatedRubric != null) {
                    getSupportLoaderManager().restartLoader(LOADER_RELATED, null, this);
                }
                data.close();
            }
        } else if (id == LOADER_CONFIRM_BLOCKING_CHANNEL) {
            try {
                if (data.getCount() > 0){
                    data.moveToFirst();
                    if (!data.isAfterLast()){
                        // Copies the loaded channel row into ContentValues and inserts it into the
                        // blocked-channels provider. A non-null result URI marks the channel
                        // blocked, and the list reloads. The finally block closes the cursor even
                        // when the insert throws.
                        ContentValues value = CursorConverter.convert(data);
                        Uri uri = getContentResolver().insert(BlockedChannelProviderContract.blockedChannelsUri(), value);
                        playerController.changeBlockedStateChannel(uri != null);
                        channelsFragment.reloadChannels();
                    }
                }
            } finally {
                if (data != null)
                    data.close();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void playNextChannel(boolean fav) {
        if (simplePlayerFragment.isPlaying())
            simplePlayerFragment.stop();

        LoaderManager loaderManager = getSupportLoaderManager();
        // The other channel loaders are destroyed so their late results cannot start a different
        // channel after this request.
        loaderManager.destroyLoader(LOADER_CHANNEL_BY_NUMBER);
        loaderManager.destroyLoader(LOADER_PREV_CHANNEL);
        loaderManager.destroyLoader(LOADER_LAST_CHANNEL);

        Bundle args = new Bundle();
        args.putBoolean("favourite", fav);

        loaderManager.restartLoader(LOADER_CURRENT_CHANNEL, args, this);
    }

    private void playLastChannel() {
        getSupportLoaderManager().restartLoader(LOADER_LAST_CHANNEL, null, this);
    }

    private void setViewMode() {
        if (currentCategory == null)
            currentCategory = StbCategoryFragment.Type.all;
        // Maps a category to the channel list's mode: fav 1, all 0, porno 2, hd 3, intersections
        // 4. Collection, billing and setting leave the mode as it was.
        switch (currentCategory) {
            case fav:
                channelsFragment.setViewMode(1);
                break;
            case all:
                channelsFragment.setViewMode(0);
                break;
            case porno:
                channelsFragment.setViewMode(2);
                break;
            case hd:
                channelsFragment.setViewMode(3);
                break;
            case intersections:
                channelsFragment.setViewMode(4);
                break;
        }
    }

    private void setCategory(StbCategoryFragment.Type newCategory) {
        // The old category's panel is hidden before the new one shows, so billing pages and a
        // temporary PIN unlock are cleaned up first.
        if (newCategory != currentCategory) {
            hideCurrentCategory();
            currentCategory = newCategory;
            showCurrentCategory();
        }
    }

    private void delayHidingCategories() {
        if (handler.hasMessages(MESSAGE_HIDE_CATEGORIES))
            handler.removeMessages(MESSAGE_HIDE_CATEGORIES);
        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CATEGORIES, 40000);
    }

    private void openScheduleForChannel(ChannelCursor channel) {
        // Runs only for allowed channels that have a schedule; a denied channel goes on to
        // onChannelSelected, and an allowed one without a schedule does nothing.
        if (channel == null || channel.getCount() == 0)
            return;
        long id = channel.getCnId();
        boolean hasSchedule = channel.getHasSchedule() == 1;
        boolean isDenied = channel.getIsDenied() == 1;
        int allowedTill = channel.getAllowedTill();

        if (id > 0) {
            if (hasSchedule && !isDenied) {
                channelsFragmentList.setItemChecked(channel.getPosition(), true);

                long territoryId = 0;
                Calendar date = null;
                long tcId = 0;

                // For the playing channel, the player's territory, telecast and date open the
                // schedule at what is on screen. Other channels use the row's territory, today's
                // date and no current telecast (tcId 0).
                if (id == simplePlayerFragment.getChannelId()) {
                    territoryId = simplePlayerFragment.getLocationTerritoryId();
                    tcId = simplePlayerFragment.getCurrentTelecastId();
                    date = simplePlayerFragment.getCurrentTelecastDate();

                } else {
                    territoryId = channel.getTerritoryId();
                }

                if (date == null)
                    date = Utils.getCalendar();

                calendarFragment.setChannelId(id, territoryId, false);
                calendarFragment.selectDate(date);
                calendarFragmentWrapper.setVisibility(View.VISIBLE);

                scheduleFragment.setChannelId(id, territoryId);
                scheduleFragment.setDate(date);
                scheduleFragment.setCurrentTelecast(tcId);
                scheduleFragmentWrapper.setVisibility(View.VISIBLE);
                scheduleFragment.requestFocus(0);

            } else if (isDenied){
                channelsFragmentListener.onChannelSelected(id, isDenied, allowedTill);
            }
        }
    }

    private void hideCalendar() {
        calendarFragmentWrapper.setVisibility(View.GONE);
        scheduleFragmentWrapper.setVisibility(View.GONE);
    }

    private void requestCategoryFocus() {
        switch (currentCategory) {
            case fav:
                channelsFragmentList.requestFocus();
                break;
            case all:
                channelsFragmentList.requestFocus();
                break;
            case porno:
                // Subcategory 0 runs the PIN flow, 2 focuses the unlocked list, and 1 focuses the
                // billing page if it is still open, otherwise restarting the PIN flow.
                if (currentPornoSubcategory == 0){
                    showPornoChannels();
                }
                else if (currentPornoSubcategory == 2) {
                    channelsFragmentList.requestFocus();
                } else if (currentPornoSubcategory == 1){
                    if (billingFragmentWrapper.isShown()) {
                        billingFragment.requestFocus();
                    } else {
                        showPornoChannels();
                    }
                }
                break;
            case hd:
                channelsFragmentList.requestFocus();
                break;
            case intersections:
                channelsFragmentList.requestFocus();
                break;
            case collection:
                collectionFragment.requestFocus();
                break;
            case billing:
                billingFragment.requestFocus();
                break;
            case setting:
                if(currentSettingSubcategory == 1){
                    billingFragment.requestFocus();
                } else {
                    settingFragmnetList.requestFocus();
                }
                break;
        }
    }

    private void hideChannels() {
        hideCalendar();

        // Billing opened as its own category stays; any other billing page, such as a denied
        // channel's, closes with the list.
        if (currentCategory != StbCategoryFragment.Type.billing && billingFragmentWrapper.getVisibility() == View.VISIBLE) {
            hideBilling();
        }
        channelsFragmentList.setItemChecked(channelsFragmentList.getCheckedItemPosition(), false);
        channelsFragmentWrapper.setVisibility(View.GONE);
        closeBottomHelper();
    }

    private void hideCurrentCategory() {
        switch (currentCategory) {
            case fav:
            case all:
            case hd:
            case intersections:
                hideChannels();
                break;

            case porno:
                // Leaving the porno category re-locks a temporary PIN unlock, and closes its
                // authorization page when one was opened.
                if(PinCode.getStatus() == PinCode.Status.temporarilyDisable){
                    PinCode.setStatus(PinCode.Status.require);
                }
                hideChannels();
                if(currentPornoSubcategory == 1){
                    hideBilling();
                }


                break;
            case collection:
                // Collections scroll back to the start so the next visit begins at the top.
                collectionFragment.scrollToStartPosition();
                collectionFragmentWrapper.setVisibility(View.GONE);
                break;
            case billing:
                hideBilling();
                break;
            case setting:
                hideSetting();
                break;
        }
    }

    private void showPornoChannels(){
        // With pin_disabled set, or the status not "require", the list opens at once. Otherwise an
        // existing PIN is asked for, and a valid one sets temporarilyDisable so later visits skip
        // the dialog until something requires it again.
        if (!Preferences.getBoolean(this, "pin_disabled")){
            if (PinCode.getStatus() == PinCode.Status.require) {
                PinCode.getPinCode(StbActivity.this, new PinCode.PinCodeCheckCallbacks() {
                    @Override
                    public void userPinCodeExist() {
                        // The hide timer is cancelled so the overlay does not close while the
                        // dialog is up.
                        if (handler.hasMessages(MESSAGE_HIDE_CATEGORIES))
                            handler.removeMessages(MESSAGE_HIDE_CATEGORIES);
                        PinCode.showPinCodeDialog(getFragmentManager(), PinCodeDialogFragment.DialogType.enterPin, new PinCode.PinCodeDialogButtonClickCallbacks() {
                            @Override
                            public void okButtonClickWithValidData(String pinCode) {
                                currentPornoSubcategory = 2;
                                PinCode.setStatus(PinCode.Status.temporarilyDisable);
                                channelsFragment.setViewMode(2);
                                showChannels();
                                channelsFragmentList.requestFocus();
                            }

                            @Override
                            public void noButtonClick() {
                                currentPornoSubcategory = 1;
                                Log.e(TAG, "Pin code not exists");
                                String urlCallback = "http://closepinfrombilling/";


                                if (checkPinAuthorization(categoryFragment.getContractorUri(), urlCallback)) {
                                    hideChannels();
                                }
                            }
                        });
                    }

                    @Override
                    public void userPinCodeNotExists() {
                        Log.i(TAG, "Pin code not exists");

                        // With no PIN stored the list closes. The authorization page opens only if
                        // the porno category is still current when the check returns; otherwise
                        // the subcategory resets to 0.
                        hideChannels();

                        if(currentCategory == StbCategoryFragment.Type.porno){
                            currentPornoSubcategory = 1;
                            String contractorUri = categoryFragment.getContractorUri();
                            String urlToBillingPornoCat = "http://closepinfrombilling/";

                            checkPinAuthorization(contractorUri, urlToBillingPornoCat);
                        } else{
                            currentPornoSubcategory = 0;
                        }
                    }
                });
            } else {
                channelsFragment.setViewMode(2);
                showChannels();
                channelsFragmentList.requestFocus();
            }
        } else {
            channelsFragment.setViewMode(2);
            showChannels();
            channelsFragmentList.requestFocus();
        }
    }

    private void hideBilling() {
        // Stops the page and loads about:blank so the old billing page does not stay loaded behind
        // the hidden wrapper.
        if (billingFragmentWrapper.getVisibility() != View.GONE) {
            billingFragment.stopLoading();
            billingFragment.load("about:blank", true);
            billingFragmentWrapper.setVisibility(View.GONE);
        }
    }

    private void showCurrentCategory() {
        // Porno, billing, setting and collection each have their own panel; the other four share
        // the channel list with a view mode.
        switch (currentCategory) {
            case fav:
            case all:
            case hd:
            case intersections:
                setViewMode();
                showChannels();
                break;
            case porno:
                showPornoChannels();
                break;
            case billing:
                showBilling(categoryFragment.getContractorUri());
                break;
            case setting:
                showSetting();
                break;
            case collection:
                showCollections();
                break;
        }
    }

    private void showChannels() {
        // Highlights the playing channel, restarts the 40 s hide timer and, in kids mode, opens
        // the help bottom sheet.
        channelsFragment.setCurrentChannel(simplePlayerFragment.getChannelId());
        channelsFragmentWrapper.setVisibility(View.VISIBLE);
        delayHidingCategories();
        openBottomHelper();
    }

    private void showCollections() {
        delayHidingCategories();
        collectionFragment.updateIfNeeded();
        collectionFragmentWrapper.setVisibility(View.VISIBLE);
    }

    private void showSetting() {
        settingFragmentWrapper.setVisibility(View.VISIBLE);
        settingFragment.reloadData();
        delayHidingCategories();
    }

    private void hideSetting() {
        settingFragmentWrapper.setVisibility(View.GONE);
    }

    private void showBilling(String contractorUri) {
        billingFragmentWrapper.setVisibility(View.VISIBLE);
        billingFragment.stopLoading();
        billingFragment.load(contractorUri, true);
        // Billing cancels the category hide timer so the page does not close while the user fills
        // it in.
        if (handler.hasMessages(MESSAGE_HIDE_CATEGORIES))
            handler.removeMessages(MESSAGE_HIDE_CATEGORIES);

    }

    private Uri getOfficeUri(long cnId) {
        Uri uri = null;
        String contractorUri = categoryFragment.getContractorUri();
        if (contractorUri == null)
            return uri;

        // Builds the office URI for one channel with the plain close callback. Without a
        // contractor URI the result is null.
        uri = new PrivateOffice.UriBuilder(contractorUri)
                .channel(cnId)
                .callback("http://close/")
                .build();

        return uri;
    }

    private void expandCategories() {
        // Closes an open schedule, then reloads, expands and selects the current category before
        // focusing the list.
        if (scheduleFragmentWrapper.isShown())
            hideCalendar();
        categoryFragment.categoryReload(currentCategory);
        categoryFragment.expand();
        categoryFragment.setSelection(currentCategory);

        // While collections are visible, the collection item is selected again on a later
        // main-loop pass, after the expand has been processed.
        if (collectionFragmentWrapper.getVisibility() == View.VISIBLE) {
            showCategories(false);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    categoryFragment.setSelection(StbCategoryFragment.Type.collection);
                }
            });
        }
        categoryFragmentList.requestFocus();
    }

    private void foldCategories() {
        categoryFragment.categoryReload(currentCategory);
        categoryFragment.fold();
    }

    private void showCategories(boolean selectCurrent) {
        // Showing categories hides the volume control. selectCurrent false keeps the list's
        // current selection, for example so expandCategories can move it.
        hideVolumeControl();
        if (selectCurrent) {
            categoryFragment.setSelection(currentCategory);
        }
        categoryFragmentWrapper.setVisibility(View.VISIBLE);
    }

    private void hideCategories() {
        // Hides the current category's panel too, and cancels the hide timer since nothing is left
        // to hide.
        hideCurrentCategory();
        categoryFragmentWrapper.setVisibility(View.GONE);

        if (handler.hasMessages(MESSAGE_HIDE_CATEGORIES))
            handler.removeMessages(MESSAGE_HIDE_CATEGORIES);
    }

    private void showVolumeControl() {
        hideCategories();
        volumeControl.setVisibility(View.VISIBLE);
        if (handler.hasMessages(MESSAGE_HIDE_VOLUME_CONTROL))
            handler.removeMessages(MESSAGE_HIDE_VOLUME_CONTROL);

        // The volume control hides 4000 ms after the last change, because each change calls this
        // method again.
        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_VOLUME_CONTROL, 4000);
    }

    private void hideVolumeControl() {
        volumeControl.setVisibility(View.GONE);

        if (handler.hasMessages(MESSAGE_HIDE_VOLUME_CONTROL))
            handler.removeMessages(MESSAGE_HIDE_VOLUME_CONTROL);
    }

    private void showTrackWidget() {
        playerController.hide();
        hideCategories();
        trackListViewWrapper.setVisibility(View.VISIBLE);
        trackListView.requestFocus();

        if (handler.hasMessages(MESSAGE_HIDE_TRACK_VIEW))
            handler.removeMessages(MESSAGE_HIDE_TRACK_VIEW);

        // The track list hides 10000 ms after opening or the last selection move.
        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_TRACK_VIEW, 10000);
    }

    private void hideTrackWidget() {
        if (handler.hasMessages(MESSAGE_HIDE_TRACK_VIEW))
            handler.removeMessages(MESSAGE_HIDE_TRACK_VIEW);

        trackListViewWrapper.setVisibility(View.GONE);
    }

    private void showPlayerController() {
        // During ads this does nothing, so no overlay closes either.
        if (!playingAdvertisement) {
            hideCategories();
            playerController.show();
        }
    }

    private void resetSelectedTracks() {
        selectedAudioTrackPosition = 0;
        selectedSubtitleTrackPosition = 0;
    }

    /**
     * Created on the first kids-mode opening in the all category and null before that. The red key
     * checks it for null before reading its state.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    private void openBottomHelper() {
        if (KidsObject.isKidsMode(this)) {
            if (currentCategory == StbCategoryFragment.Type.all) {
                if (bottomSheetBehavior == null) {
                    View bottomSheet = findViewById(R.id.bottom_sheet);
                    bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                }
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    private void closeBottomHelper() {
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    private boolean checkPinAuthorization(String contractorUri, String urlCallback) {
        boolean isAuthServer = false;
        // Without a contractor URI a non-cancelable alert shows and false is returned. Otherwise
        // the PIN-authorization page opens with the given callback, takes focus and true is
        // returned. Callers close their own panel only on true.
        if (contractorUri == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(StbActivity.this);
            builder.setMessage(2131624136)
                    .setCancelable(false)
                    .setNegativeButton(2131623997, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();

        } else {
            Uri uri = new PrivateOffice.UriBuilder(contractorUri)
                    .pinAuthorize()
                    .callback(urlCallback)
                    .build();


            showBilling(uri.toString());
            billingFragment.requestFocus();
            isAuthServer=true;

        }
        return isAuthServer;
    }


    private View.OnClickListener blockedContentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's activated state stands for "blocked", so one click unblocks a blocked
            // channel and blocks one that is not.
            if(v.isActivated()) {
                long channelId = simplePlayerFragment.getChannelId();
                unblockingChannel(channelId);
            } else {
                long channelId = simplePlayerFragment.getChannelId();
                blockingChannel(channelId);
            }
        }
    };

    private void blockingChannel(final long channelId) {
        // The channel is blocked only after the password is accepted; the loader then reads the
        // channel row, and onLoadFinished inserts it.
        new PasswordDialog(this, new PasswordDialogPresenter.PasswordDialogListener() {
            @Override
            public void onPasswordAccepted() {
                Bundle bundle = new Bundle();
                bundle.putLong("channelId", channelId );
                getSupportLoaderManager().restartLoader(LOADER_CONFIRM_BLOCKING_CHANNEL, bundle, StbActivity.this);
            }

            @Override
            public void onForgotPassword() {
                ErrorDialog
                        .create(StbActivity.this, getResources().getText(2131624169), getResources().getText(
                                2131624168))
                        .show();
            }
        });
    }

    private void unblockingChannel(long channelId) {
        try {
            ContentResolver contentResolver = getContentResolver();
            // Deletes the channel's row with no selection and the id as the only argument. A
            // positive count clears the blocked state, and zero rows leave it shown as blocked. An
            // IllegalStateException shows an error dialog instead.
            int updateCount = contentResolver.delete(BlockedChannelProviderContract.blockedChannelsUri(), null, new String[]{
                    String.valueOf(channelId)});
            playerController.changeBlockedStateChannel(updateCount <= 0);
            channelsFragment.reloadChannels();
        } catch (IllegalStateException e) {
            ErrorDialog.create(StbActivity.this,
                    getResources().getText(2131624180),
                    getResources().getText(2131624179)).show();
        }
    }
}
