/*
 * Drives the player screen end to end against the replacement server. openPlayer() builds
 * NewActivity and finds the SimplePlayerFragmentEx child of the floating player and its
 * SimplePlayer view; openChannel() then plays a channel. Each test polls with waitUntil() while
 * loads finish on background threads. The advanced_playback preference chooses the engine, and
 * Robolectric's ShadowMediaPlayer answers for the platform decoder, with its create listener
 * collecting each shadow made. Installed.endProcess() after each test clears what the app keeps in
 * statics.
 */
package ru.cn.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import ru.cn.tw.Backend;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.statistics.TrackingApi;
import ru.cn.start.Launcher;
import ru.cn.tw.Installed;
import ru.cn.tw.NewActivity;
import ru.cn.tw.R;
import ru.cn.tw.settings.Preferences;

/**
 * A channel opened in NewActivity plays in its floating player on the location that the
 * replacement server gives; a seek behind the air asks the server for its timeshift.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launcher.SignedPackages.class, Launcher.WrappingResolver.class})
public class SimplePlayerFragmentTest {
    /** One server for the class: the app keeps what it learnt from the registry. */
    private static String base;
    // Both fields are set by openPlayer() and read by the wait conditions of the test that called
    // it.
    private SimplePlayerFragmentEx fragment;
    private SimplePlayer player;

    // JUnit makes one instance per test, so this runs before each test. Backend.url() starts the
    // server only on its first call, so every test gets the same address, and the app's API base
    // is reset to it.
    public SimplePlayerFragmentTest() throws IOException {
        base = Backend.url();
        ru.cn.utils.customization.Config.API_URL = base;
    }

    @After
    public void tearDown() throws Exception {
        Installed.endProcess();
    }

    // Polls up to 1500 times, 10 ms of real time apart, idling the main looper each time so
    // results posted from background threads are delivered: at most about 15 s. It returns without
    // failing when time runs out, so the assertion that follows reports the failure.
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private FloatingPlayerFragment openPlayer(boolean advancedPlayback) {
        // advanced playback chooses the ExoPlayer engine, else the platform's MediaPlayer plays
        Preferences.setBoolean(RuntimeEnvironment.getApplication(), "advanced_playback", advancedPlayback);
        // setup() takes the activity through create, start and resume; the idle then lets posted
        // fragment transactions finish, so the player fragment exists.
        NewActivity activity = Robolectric.buildActivity(NewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FloatingPlayerFragment floating = (FloatingPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.player);
        // The player fragment is looked up among the floating fragment's children rather than by
        // id; the last match is kept.
        for (Fragment child : floating.getChildFragmentManager().getFragments()) {
            if (child instanceof SimplePlayerFragmentEx) {
                fragment = (SimplePlayerFragmentEx) child;
            }
        }
        player = fragment.getView().findViewById(R.id.player);
        return floating;
    }

    private void openChannel(long channelId, boolean advancedPlayback) {
        FloatingPlayerFragment floating = openPlayer(advancedPlayback);
        // as NewActivity opens a channel that it is asked for
        TrackingApi.Helper.setSessionParams(0, 2);
        floating.maximize(true);
        floating.playChannel(channelId);
    }

    @Test
    public void liveChannelPlaysOnTheAndroidEngine() throws Exception {
        String stream = base + "stream/101.m3u8";
        // MediaInfo(3_600_000, 0) describes an hour-long stream that prepares with no delay. The
        // shadow knows it only under this exact data source, so the URL must match what the server
        // gives the app.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(stream)),
                ru.cn.start.Launcher.withVideoSize(new ShadowMediaPlayer.MediaInfo(3_600_000, 0)));
        List<ShadowMediaPlayer> mediaPlayers = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> mediaPlayers.add(shadow));

        openChannel(101, false);
        // Waits until the first MediaPlayer made has been started.
        waitUntil(() -> !mediaPlayers.isEmpty() && mediaPlayers.get(0).getState() == ShadowMediaPlayer.State.STARTED);

        // Type 0 is the platform MediaPlayer engine, as advanced playback was off.
        assertEquals(0, player.getPlayerType());
        assertEquals(Uri.parse(stream), mediaPlayers.get(0).getSourceUri());
        // the video size that the decoder reports as playback begins moves the player from LOADED to PLAYING
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(AbstractMediaPlayer.PlayerState.PLAYING, player.getState());
    }

    @Test
    public void timeshiftSeekPlaysTheOffsetStream() throws Exception {
        openChannel(101, true);
        waitUntil(() -> player.isPlaying() && fragment.getCurrentTelecastDate() != null);
        assertEquals(base + "stream/101.m3u8", player.getSource().toString());

        // ten minutes behind the air
        fragment.seekTo((int) (System.currentTimeMillis() - fragment.getCurrentTelecastDate().getTimeInMillis() - 600_000));
        waitUntil(() -> player.getSource().toString().contains("timeshift") && player.isPlaying());

        // Dots in the base are escaped so they match literally. 600,000 ms is 600 s, but the clock
        // moves between the seek and the request, so 599 is accepted too.
        assertTrue(player.getSource().toString(),
                player.getSource().toString().matches(base.replace(".", "\\.") + "timeshift/101\\.m3u8\\?offset=(599|600)"));
        // Type 5 is the ExoPlayer engine, which advanced playback chose.
        assertEquals(5, player.getPlayerType());
    }

    @Test
    public void exoEngineNotReadyInTimeFallsBackToTheAndroidEngine() throws Exception {
        // Every data source prepares at once with an hour's duration, so the fallback engine plays
        // whatever stream it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        List<ShadowMediaPlayer> mediaPlayers = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> mediaPlayers.add(shadow));
        FloatingPlayerFragment floating = openPlayer(true);
        player.addListener(new SimplePlayer.SimplePlayerListener() {
            public void startBuffering() {
                // the ExoPlayer engine's stream takes longer than its 20 s load timeout
                if (player.getPlayerType() == 5) {
                    // Only the ExoPlayer type moves the clock, so once the fallback engine
                    // buffers, time runs normally again.
                    ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
                }
            }

            public void stateChanged(AbstractMediaPlayer.PlayerState state) { }
            public void videoSizeChanged(int width, int height) { }
            public void endBuffering() { }
            public void onError(int playerType, int errorCode) { }
            public void onComplete() { }
            public void qualityChanged(int quality) { }
        });

        TrackingApi.Helper.setSessionParams(0, 2);
        floating.playChannel(101);
        waitUntil(() -> !mediaPlayers.isEmpty() && mediaPlayers.get(0).getState() == ShadowMediaPlayer.State.STARTED);

        // After the fallback, the view reports type 0 and the MediaPlayer plays the same stream
        // the ExoPlayer engine was given.
        assertEquals(0, player.getPlayerType());
        assertEquals(Uri.parse(base + "stream/101.m3u8"), mediaPlayers.get(0).getSourceUri());
    }

    @Test
    public void archiveTelecastOnTheExoEngineLastsItsPlaylistAndTheNextFollowsItsEnd() throws Exception {
        // City One's 09:00 news of two days ago: 30 minutes in the archive, then the 09:30 series
        long telecast = (1010 * 100000L + LocalDate.now(ZoneOffset.UTC).toEpochDay() - 2) * 100 + 4;
        FloatingPlayerFragment floating = openPlayer(true);
        TrackingApi.Helper.setSessionParams(0, 1);
        floating.maximize(true);
        floating.playTelecast(telecast);
        // playing, with the neighbour telecasts known
        waitUntil(() -> player.isPlaying() && fragment.getView().findViewById(R.id.next).isShown());
        // 30 minutes is 1,800,000 ms, the length the archive playlist gives.
        assertEquals(1_800_000, player.getDuration());

        // One second before the end.
        fragment.seekTo(1_799_000);
        // its end, then the next-telecast offer's 8 s countdown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // The wait also needs the next telecast to be playing, not only selected.
        waitUntil(() -> fragment.getCurrentTelecastId() == telecast + 1 && player.isPlaying());
        assertEquals(telecast + 1, fragment.getCurrentTelecastId());
    }

    @Test
    public void aChannelsAudioAndSubtitleRenditionsAreItsTracksOnTheExoEngine() throws Exception {
        openChannel(102, true);
        waitUntil(() -> player.isPlaying());

        // The channel's playlist is expected to give two audio entries, the second ending in its
        // number and language.
        TrackInfo[] audio = fragment.getTrackInfo();
        TrackInfo[] subtitles = fragment.getSubtitleTrackInfo();
        assertEquals(2, audio.length);
        assertTrue(audio[1].getDescription(), audio[1].getDescription().endsWith(" 2 en"));
        // with captions off, the list starts with its "off" entry
        assertEquals(2, subtitles.length);
        assertTrue(subtitles[1].getDescription(), subtitles[1].getDescription().endsWith(" 1 ru"));
    }

    @Test
    public void thePlayersActionBarFavouriteAddsTheChannelToTheFavourites() throws Exception {
        openChannel(102, true);
        Menu menu = ((Toolbar) fragment.getActivity().findViewById(R.id.toolbar)).getMenu();
        // The favourite action is the toolbar item with id 1, and the wait covers it appearing
        // later.
        waitUntil(() -> menu.findItem(1) != null && menu.findItem(1).isVisible());
        // performIdentifierAction returns true only when the item's action was handled.
        assertTrue(menu.performIdentifierAction(1, 0));

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The favourite is stored in the background, so the provider is polled until channel 102
        // appears.
        waitUntil(() -> favourites(resolver).contains(102L));
        assertTrue(favourites(resolver).contains(102L));
    }

    // Queries the provider's channels with the selection "favourite" and collects their cn_id
    // column. A null cursor gives an empty list, and try-with-resources closes the cursor.
    private static List<Long> favourites(ContentResolver resolver) {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = resolver.query(TvContentProviderContract.channels(), null, "favourite", null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex("cn_id")));
            }
        }
        return ids;
    }
}
