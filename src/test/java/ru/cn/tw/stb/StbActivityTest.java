/*
 * Runs StbActivity in a landscape television configuration and drives it with keys, list clicks
 * and broadcasts, checking the player fragment, the menu fragments, audio volume, toasts and
 * notifications. setUp points Config.API_URL at the backend, asks the provider to clear its cache
 * and makes every media source playable, so the player can start; most tests then call
 * startPlaying and wait on state with waitFor. Helpers set up a remote-controlled TV, a launcher
 * content provider or a remote command service, each resetting process state so the app looks for
 * them again; tearDown calls Installed.endProcess after each test.
 */
package ru.cn.tw.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.media.AudioManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.api.provider.cursor.ScheduleItemCursor;
import ru.cn.launcher.KidsModeProvider;
import ru.cn.launcher.ReminderReceiver;
import ru.cn.peersay.RemoteCommandReceiver;
import ru.cn.player.SimplePlayer;
import ru.cn.player.SimplePlayerFragment;
import ru.cn.tw.Backend;
import ru.cn.tw.Installed;
import ru.cn.tw.R;
import ru.cn.tw.calendar.CalendarFragment;
import ru.cn.tw.channels.ChannelsFragment;
import ru.cn.tw.schedule.ScheduleFragment;
import ru.cn.tw.telecasts.CollectionTelecastAdapter;
import ru.cn.tw.stb.categories.StbCategoryFragment;
import ru.cn.tw.stb.collections.StbCollectionView;
import ru.cn.tw.stb.settings.SettingFragment;
import ru.cn.utils.Utils;
import ru.cn.utils.customization.Config;

/** The TV screens on a simulated TV box, against the replacement backend in stubs/server. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {ru.cn.start.Launcher.SignedPackages.class, ru.cn.start.Launcher.WrappingResolver.class}, qualifiers = "w960dp-h540dp-land-television")
public class StbActivityTest {
    // Base URL of the backend; the settings test builds its playlist location from it.
    private String server;

    private Context context;
    // Set by start or by the remote-service tests from their own controller; every helper below
    // reads its fragments from it.
    private StbActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Backend.url();
        Config.API_URL = server;
        context = RuntimeEnvironment.getApplication();
        // Asks the app's provider, through its clear_cache URI, to delete its cache before each
        // test starts.
        context.getContentResolver().delete(Uri.parse("content://ru.cn.api.tw/clear_cache"), null, null);
        // every stream of the server plays, an hour long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @After
    public void tearDown() throws Exception {
        Installed.endProcess();
    }

    /** Runs the main thread until the condition holds; loaders and the network work meanwhile. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 30 s of real time. idle() only runs work due now and does not move the
        // clock, so delayed work needs the explicit idleFor calls the tests make.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private void start() {
        activity = Robolectric.buildActivity(StbActivity.class).setup().get();
    }

    /** Starts the activity and waits until its first channel plays, which closes the menus. */
    private void startPlaying() throws Exception {
        start();
        waitFor(() -> player().isPlaying());
    }

    private SimplePlayerFragment player() {
        // Null until the layout has attached the player fragment; callers use it only after setup.
        return (SimplePlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.player_fragment);
    }

    private ListView channelList() {
        return ((ChannelsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stb_channels_fragment)).getListView();
    }

    /** Rows of the channel list, its ad header left out. */
    private int channelCount() {
        // getCount includes the header rows, so they are subtracted: one header and five channels
        // give 6 - 1 = 5.
        return channelList().getCount() - channelList().getHeaderViewsCount();
    }

    /** Opens the expanded category menu and clicks the row of the given category. */
    private void openCategory(StbCategoryFragment.Type type) throws Exception {
        // When the player controller is showing, back closes it first so the left key reaches the
        // category menu.
        if (activity.findViewById(R.id.player_controller).isShown()) {
            activity.onBackPressed();
        }
        // onKeyDown is called directly with a left press to open the category menu.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        final StbCategoryFragment menu = (StbCategoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stb_category_fragment);
        // The menu fills asynchronously; getPositionByType stays negative until the row for the
        // type exists.
        waitFor(() -> menu.getPositionByType(type) >= 0);
        int position = menu.getPositionByType(type);
        // A null view is allowed: the click is routed by position, with id 0, to the list's item
        // click listener.
        menu.getListView().performItemClick(null, position, 0);
        // Runs the work the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void key(int keyCode) {
        // A DOWN and an UP through dispatchKeyEvent make a full press through the activity's whole
        // key handling, unlike the direct onKeyDown calls.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void startPlaysTheLastChannel() throws Exception {
        // Stores channel 103 as last watched, in the player fragment's preferences, before the
        // activity is built.
        context.getSharedPreferences("SimplePlayerFragment_last_watched_channel", Context.MODE_PRIVATE)
                .edit().putLong("cnId", 103).commit();

        start();

        waitFor(() -> player().getChannelId() == 103 && player().isPlaying());
    }

    @Test
    public void menuOpensChannelsAndScheduleAndAnEndedTelecastPlaysFromTheArchive() throws Exception {
        startPlaying();
        openCategory(StbCategoryFragment.Type.all);
        final ListView channels = channelList();
        // At least four channels must be loaded before the list is used.
        waitFor(() -> channelCount() >= 4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stb_channels_fragment_wrapper).getVisibility());

        // requestFocusFromTouch leaves touch mode, where a ListView selection would not hold; the
        // first row after the header is then selected.
        channels.requestFocusFromTouch();
        channels.setSelection(channels.getHeaderViewsCount());
        // Only a DOWN is sent; right from a selected channel must open its schedule beside the
        // list.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stb_schedule_fragment_wrapper).getVisibility());

        final ListView schedule = ((ScheduleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stb_schedule_fragment)).getListView();
        waitFor(() -> schedule.getCount() > 0);
        int ended = recordedRow(schedule);
        if (ended < 0) {
            // nothing of today has ended yet: the viewer moves to the previous date in the calendar
            final ListView calendar = ((CalendarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stb_calendar_fragment)).getListView();
            // The calendar's checked row is the shown date; a position above 0 means an earlier
            // date exists to move to.
            waitFor(() -> calendar.getCheckedItemPosition() > 0);
            // Kept so the wait below can tell, by identity, when the schedule has reloaded for the
            // other date.
            final Object today = schedule.getItemAtPosition(0);
            calendar.performItemClick(null, calendar.getCheckedItemPosition() - 1, 0);
            waitFor(() -> schedule.getCount() > 0 && schedule.getItemAtPosition(0) != today);
            ended = recordedRow(schedule);
        }
        assertTrue(ended >= 0);
        // Read before clicking, so the wait compares against the telecast of the clicked row.
        long telecast = ((ScheduleItemCursor) schedule.getItemAtPosition(ended)).getTelecastId();
        schedule.performItemClick(null, ended, 0);

        waitFor(() -> player().getCurrentTelecastId() == telecast);
        // Playing from the schedule closes the whole category menu.
        assertEquals(View.GONE, activity.findViewById(R.id.stb_category_fragment_wrapper).getVisibility());
    }

    /** The first row of the schedule shown that has a record, i.e. has ended and plays from the archive; else -1. */
    private static int recordedRow(ListView schedule) {
        for (int i = 0; i < schedule.getCount(); i++) {
            if (((ScheduleItemCursor) schedule.getItemAtPosition(i)).getHasRecord()) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void digitsTuneAChannelByNumberAndAMissingNumberIsReported() throws Exception {
        startPlaying();
        // A digit starts number entry; the list must be loaded for the number to match a channel.
        key(KeyEvent.KEYCODE_2);
        waitFor(() -> channelCount() >= 4);
        // Moves the clock two seconds ahead, running the delayed work that ends the entry and
        // tunes the channel numbered 2, expected to be 102.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> player().getChannelId() == 102);

        // 9 matches no channel here, so a toast reports it and channel 102 keeps playing.
        key(KeyEvent.KEYCODE_9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> context.getString(R.string.channel_number_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(102, player().getChannelId());
    }

    /** A TV box as the start sets it up: the television UI mode, keys from a remote (out of touch mode). */
    private void remoteControlledTv() throws Exception {
        // Out of touch mode, keys move focus between views as a remote's would.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        shadowOf(context.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // the app looks at the device once, as it starts
        Installed.endProcess();
        // Init comes after the touch mode and UI mode are set, so what it records is the TV setup.
        Utils.Init(context);
    }

    @Test
    public void channelUpAndDownZapAndTheLastChannelKeyGoesBack() throws Exception {
        remoteControlledTv();
        startPlaying();
        // Kept to check zapping away and back.
        final long first = player().getChannelId();
        waitFor(() -> channelCount() >= 4);

        key(KeyEvent.KEYCODE_CHANNEL_UP);
        // Moves the clock a second ahead so work the key delayed can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> player().getChannelId() != first && player().isPlaying());
        final long second = player().getChannelId();

        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Down returns to the first channel, and the player keeps the one it left, second, as its
        // previous channel.
        waitFor(() -> player().getChannelId() == first && player().getPrevChannel() == second);

        // F4 is the last-channel key here and swaps back to second.
        key(KeyEvent.KEYCODE_F4);
        waitFor(() -> player().getChannelId() == second);
    }

    /** The playing channel's schedule keeps the focus while the calendar picks its date, so the keys go on to the calendar. */
    @Test
    public void keysGoFromTheChannelListToTheScheduleAndTheCalendar() throws Exception {
        remoteControlledTv();
        startPlaying();
        // Menu must open the channel list with focus on a channel row, not the header.
        key(KeyEvent.KEYCODE_MENU);
        waitFor(() -> channelList().hasFocus() && channelList().getSelectedItem() instanceof ChannelCursor);

        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        final ListView schedule = ((ScheduleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stb_schedule_fragment)).getListView();
        final ListView calendar = ((CalendarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stb_calendar_fragment)).getListView();
        // Right opens the playing channel's schedule and calendar; both must load, and after
        // another second of clock time the focus must still be on the schedule.
        waitFor(() -> schedule.getCount() > 0 && calendar.getCheckedItemPosition() >= 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(schedule.hasFocus());

        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // A second right press moves focus on to the calendar.
        assertTrue(calendar.hasFocus());
    }

    @Test
    public void volumeKeysShowTheControlAndMuteRestoresTheLevel() throws Exception {
        startPlaying();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flags 0 set the level without showing the system's volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        key(KeyEvent.KEYCODE_VOLUME_UP);
        // One step up gives 6, and the app's own volume control shows.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.findViewById(R.id.volume_control).isShown());

        key(KeyEvent.KEYCODE_VOLUME_MUTE);
        // Mute drops the level to 0; the second mute restores the 6 held before.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.KEYCODE_VOLUME_MUTE);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void leavingTheAppWhileMutedGivesTheSystemItsOwnLevelBack() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Set before the activity starts, so 5 is the system's own level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        startPlaying();

        key(KeyEvent.KEYCODE_VOLUME_UP);
        key(KeyEvent.KEYCODE_VOLUME_MUTE);
        // Telling the control its window is gone must restore 5, not the 6 set inside the app
        // before muting.
        activity.findViewById(R.id.volume_control).dispatchWindowVisibilityChanged(View.GONE);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void adultCategoryAsksForThePinAndRefusesAWrongOne() throws Exception {
        ContentValues pin = new ContentValues();
        pin.put("pin_code", "4321");
        // Stores 4321 as the adult PIN through the provider; insert returning null would mean it
        // was not stored.
        assertNotNull(context.getContentResolver().insert(TvContentProviderContract.userPornoPinCode(), pin));

        startPlaying();
        openCategory(StbCategoryFragment.Type.porno);
        // The PIN dialog is a framework DialogFragment, found by its tag on the framework fragment
        // manager rather than the support one.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("enterPin") != null);
        Dialog dialog = ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("enterPin")).getDialog();
        ((EditText) dialog.findViewById(R.id.currentPinCode)).setText("1111");
        // 1111 differs from 4321, so OK must keep the dialog open with the error text shown.
        dialog.findViewById(R.id.dialog_button_ok).performClick();

        TextView error = (TextView) dialog.findViewById(R.id.invalidPinCodeInfo);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(context.getString(R.string.wrongCurrentPinCode), error.getText().toString());
        assertTrue(dialog.isShowing());
        // After a wrong PIN the channel list stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.stb_channels_fragment_wrapper).getVisibility());

        // folded, the menu still finds the adult row by its type
        StbCategoryFragment menu = (StbCategoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stb_category_fragment);
        // The adult category is reloaded and the menu folded before the lookup by type.
        menu.categoryReload(StbCategoryFragment.Type.porno);
        menu.fold();
        assertTrue(menu.getPositionByType(StbCategoryFragment.Type.porno) >= 0);
    }

    @Test
    public void settingsAddAUserPlaylist() throws Exception {
        startPlaying();
        openCategory(StbCategoryFragment.Type.setting);
        final ListView settings = ((SettingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stb_settings_fragment)).getListView();
        int add = -1;
        // Column 3 is compared with the add-playlist label; the last match wins, and add stays -1
        // if nothing matches.
        for (int i = 0; i < settings.getCount(); i++) {
            if (context.getString(R.string.user_playlist_add).equals(((Cursor) settings.getItemAtPosition(i)).getString(3))) {
                add = i;
            }
        }
        settings.performItemClick(null, add, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The add-playlist dialog; the title is filled in and the location is a playlist on the
        // backend.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText("STB Travel");
        ((EditText) dialog.findViewById(R.id.location)).setText(server + "playlists/extra.m3u");
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // The new playlist counts as listed once a row's text ends with ". STB Travel"; what comes
        // before the dot is not checked.
        waitFor(() -> {
            for (int i = 0; i < settings.getCount(); i++) {
                if (((Cursor) settings.getItemAtPosition(i)).getString(3).endsWith(". STB Travel")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void kidsModeBlocksAChannelBehindThePasswordAndItLeavesTheList() throws Exception {
        // the parental launcher of a kids' TV box: kids mode on, and "2468" as its password
        installLauncher(new KidsModeProvider("2468", true, true, 2016));

        startPlaying();
        // The channel that starts playing is the one that gets blocked.
        final long channel = player().getChannelId();
        final View block = activity.findViewById(R.id.btn_blocked);
        // The block button must be visible in the player once the launcher's provider is
        // installed.
        assertEquals(View.VISIBLE, block.getVisibility());
        block.performClick();

        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The password field has no id known here, so it is found by searching the dialog's view
        // tree.
        EditText password = editText(dialog.getWindow().getDecorView());
        password.setText("1111");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password keeps this dialog open, creates no new one and leaves the button not
        // activated.
        assertTrue(dialog.isShowing());
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(block.isActivated());

        password.setText("2468");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The right password closes the dialog and, once the button is activated, the channel
        // leaves the reloaded list; channelCount() > 0 keeps an empty list from passing.
        assertFalse(dialog.isShowing());
        waitFor(() -> block.isActivated());
        waitFor(() -> channelCount() > 0 && !listed(channel));

        // a second click unblocks it: the marker clears and the channel comes back
        block.performClick();
        assertFalse(block.isActivated());
        waitFor(() -> listed(channel));
    }

    @Test
    public void okOnAFutureTelecastHandsItsReminderToTheLauncher() throws Exception {
        installLauncher(new KidsModeProvider("2468", false, true, 2010));
        startPlaying();
        openCategory(StbCategoryFragment.Type.all);
        waitFor(() -> channelCount() >= 4);
        channelList().requestFocusFromTouch();
        channelList().setSelection(channelList().getHeaderViewsCount());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        final ListView schedule = ((ScheduleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stb_schedule_fragment)).getListView();
        waitFor(() -> schedule.getCount() > 0);
        // The last schedule row is used as a future telecast; the assert below checks it is
        // neither recorded nor on air.
        int future = schedule.getCount() - 1;
        ScheduleItemCursor item = (ScheduleItemCursor) schedule.getItemAtPosition(future);
        assertFalse(item.getHasRecord() || item.getOnAir());
        String title = item.getTitle();

        schedule.performItemClick(null, future, 0);
        shadowOf(Looper.getMainLooper()).idle();
        StatusBarNotification[] shown = context.getSystemService(NotificationManager.class).getActiveNotifications();
        assertEquals(1, shown.length);
        // OK on it hands a reminder to the receiver registered in installLauncher, after which
        // exactly one notification is active and its title quotes the telecast title.
        assertTrue(shown[0].getNotification().extras.getString(Notification.EXTRA_TITLE).contains("\"" + title + "\""));

        // pressed again, the reminder is taken back
        schedule.performItemClick(null, future, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The toast ends with the removal text and the notification is gone.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(context.getString(R.string.reminder_removed)));
        assertEquals(0, context.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void withTheRemoteServiceInstalledARemotePausesThePlayerAndAsksItsState() throws Exception {
        installRemoteService();
        // Built with its own controller so the finally block can take the activity through pause,
        // stop and destroy.
        ActivityController<StbActivity> controller = Robolectric.buildActivity(StbActivity.class).setup();
        activity = controller.get();
        try {
            waitFor(() -> player().isPlaying());
            // Request 1 pauses; its result broadcast must report completed.
            assertEquals("completed", remote(1, "tv.playback.pause").getStringExtra("result"));
            Intent state = remote(2, "tv.playback.state");
            assertEquals("completed", state.getStringExtra("result"));
            // Request 2 asks for the state, which must be paused.
            assertEquals("paused", state.getStringExtra("state"));
            assertFalse(player().isPlaying());
        } finally {
            controller.pause().stop().destroy();
            // Clears the cached lookup of the remote service so later tests look for it anew.
            ReflectionHelpers.setStaticField(RemoteCommandReceiver.class, "peersayInstalled", null);
        }
    }

    @Test
    public void withTheRemoteServiceInstalledAPlayerErrorDialogIsAnnouncedAndARemoteAnswerClosesIt() throws Exception {
        installRemoteService();
        // Peer Relay's stream is a magnet: link, which the P2P service turns into no stream
        context.getSharedPreferences("SimplePlayerFragment_last_watched_channel", Context.MODE_PRIVATE)
                .edit().putLong("cnId", 108).commit();
        // Set only for this test, and cleared in finally so no other test runs with it.
        System.setProperty("robolectric.bindRealServices", "true");
        ActivityController<StbActivity> controller = Robolectric.buildActivity(StbActivity.class).setup();
        activity = controller.get();
        try {
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            long dialogId = 0;
            // The dialog id comes from the last tv.dialog.shown broadcast; it stays 0 if none was
            // sent.
            for (Intent sent : shadowOf((Application) context).getBroadcastIntents()) {
                if ("tv.dialog.shown".equals(sent.getStringExtra("event"))) {
                    dialogId = sent.getLongExtra("dialogId", 0);
                }
            }
            Intent answer = new Intent().putExtra("requestId", 1L).putExtra("command", "tv.dialog.select").putExtra("optionIndex", 0);
            // A copy of answer carries the wrong id, dialogId + 1, so the call fails, the dialog
            // stays, and answer itself keeps no wrong id.
            assertEquals("failed", remote(new Intent(answer).putExtra("dialogId", dialogId + 1)).getStringExtra("result"));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Request 2 with the right dialogId completes and closes the dialog.
            assertEquals("completed", remote(answer.putExtra("requestId", 2L).putExtra("dialogId", dialogId)).getStringExtra("result"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.clearProperty("robolectric.bindRealServices");
            controller.pause().stop().destroy();
            ReflectionHelpers.setStaticField(RemoteCommandReceiver.class, "peersayInstalled", null);
        }
    }

    private void installRemoteService() {
        PackageInfo service = new PackageInfo();
        service.packageName = "com.ntk.peersremoteservice";
        // A package with the remote service's name marks it as installed.
        shadowOf(context.getPackageManager()).installPackage(service);
        // the app looks for the remote service once
        ReflectionHelpers.setStaticField(RemoteCommandReceiver.class, "peersayInstalled", null);
    }

    private Intent remote(long requestId, String command) {
        return remote(new Intent().putExtra("requestId", requestId).putExtra("command", command));
    }

    /** A command of the remote service app, its extras given; the app's result for it. */
    private Intent remote(Intent command) {
        // Result broadcasts pile up for the whole test and the first with a matching id is
        // returned, so each command in a test needs its own requestId.
        long requestId = command.getLongExtra("requestId", 0);
        // The receiver is called directly with the action and MIME type of a remote command; a
        // copy is used so the caller's intent stays unchanged.
        new RemoteCommandReceiver().onReceive(context, new Intent(command).setAction("com.dorvolio.COMMAND").setType("application/dorvolio.peerstv"));
        // Runs what the command posted, so its result broadcast exists before the search.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent sent : shadowOf((Application) context).getBroadcastIntents()) {
            if ("com.dorvolio.RESULT".equals(sent.getAction()) && sent.getLongExtra("requestId", 0) == requestId) {
                return sent;
            }
        }
        throw new AssertionError("no result for " + command.getStringExtra("command"));
    }

    /** Installs the TV launcher's stand-in; the app looks for the launcher once, as it starts. */
    private void installLauncher(KidsModeProvider provider) throws Exception {
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = KidsModeProvider.AUTHORITY;
        // A package named by the provider's authority marks the launcher as installed.
        shadowOf(context.getPackageManager()).installPackage(launcher);
        ProviderInfo info = new ProviderInfo();
        info.authority = KidsModeProvider.AUTHORITY;
        provider.attachInfo(context, info);
        // The provider is attached and registered under its authority, so the app's content calls
        // to that authority reach it.
        ShadowContentResolver.registerProviderInternal(KidsModeProvider.AUTHORITY, provider);
        // The reminder receiver is registered for its action, so reminders the app broadcasts
        // reach it.
        context.registerReceiver(new ReminderReceiver(), new IntentFilter(ReminderReceiver.ACTION), Context.RECEIVER_EXPORTED);
        Installed.endProcess();
        // The process is ended and Utils initialised again only after provider and receiver are in
        // place, so the app's look finds them.
        Utils.Init(context);
    }

    private boolean listed(long channel) {
        ListView list = channelList();
        // Starts after the header rows, which are not channel cursors.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            if (((ChannelCursor) list.getItemAtPosition(i)).getCnId() == channel) {
                return true;
            }
        }
        return false;
    }

    // Depth-first search for the first EditText, returning null if there is none; the loop
    // condition also stops at any view that is not a ViewGroup.
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aCollectionItemPlaysItsTelecast() throws Exception {
        startPlaying();
        openCategory(StbCategoryFragment.Type.collection);
        final LinearLayout rows = (LinearLayout) activity.findViewById(R.id.scrollViewContainer);
        // Each child of the container is a StbCollectionView; the wait holds until the first row's
        // recycler has laid out items.
        waitFor(() -> rows.getChildCount() > 0 && ((StbCollectionView) rows.getChildAt(0)).getCollectionRecycler().getChildCount() > 0);

        // the rubrics without a hint and the TOP one, in the rubricator's order
        assertEquals("Sport", ((StbCollectionView) rows.getChildAt(0)).getTitle().getText().toString());
        RecyclerView items = ((StbCollectionView) rows.getChildAt(0)).getCollectionRecycler();
        Cursor first = ((CollectionTelecastAdapter) items.getAdapter()).getItem(0);
        // The first item's telecastId is read from the adapter's cursor before the click.
        final long telecast = first.getLong(first.getColumnIndex("telecastId"));
        items.getChildAt(0).performClick();

        waitFor(() -> player().getCurrentTelecastId() == telecast);
        // Playing the item hides the collection screen.
        assertEquals(View.GONE, activity.findViewById(R.id.collection_fragment_wrapper).getVisibility());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ru.cn.start.Launcher.StandardToasts.class)
    public void zoomKeyFitsThePictureToTheWidthAndSaysSoInAToastWithItsIcon() throws Exception {
        startPlaying();
        // with the controller closed, nothing on screen shows the new mode but the toast
        activity.onBackPressed();
        // The zoom key must switch the player to fit-to-width and announce it.
        key(KeyEvent.KEYCODE_ZOOM_IN);

        assertEquals(SimplePlayer.FitMode.FIT_TO_WIDTH, player().getFitMode());
        assertEquals(context.getString(R.string.fit_to_width_toast), ShadowToast.getTextOfLatestToast());
        // The toast's custom view must hold an ImageView as its first child, the icon.
        assertTrue(((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0) instanceof ImageView);
    }
}
