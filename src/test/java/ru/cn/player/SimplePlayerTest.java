/*
 * Exercises SimplePlayer without the player screen. newPlayer() shows a fresh view in an activity,
 * sets its engine type and records each error as "type:code", so a test compares the whole error
 * history as one string. The media info provider decides how Robolectric's MediaPlayer prepares: a
 * negative preparation delay means it never finishes preparing, which keeps the player loading.
 */
package ru.cn.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.cn.start.Launcher;
import ru.cn.tw.Installed;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.SignedPackages.class)
public class SimplePlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Errors in the order they arrive, formatted by the listener in newPlayer().
     */
    private final List<String> errors = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        Installed.endProcess();
    }

    private SimplePlayer newPlayer(int type) {
        SimplePlayer player = new SimplePlayer(context);
        // Listeners hear the player through the view's message queue, which runs once it is shown.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(player);
        player.setPlayerType(type);
        player.addListener(new SimplePlayer.SimplePlayerListener() {
            public void stateChanged(AbstractMediaPlayer.PlayerState state) { }
            public void videoSizeChanged(int width, int height) { }
            public void startBuffering() { }
            public void endBuffering() { }
            public void onError(int playerType, int errorCode) { errors.add(playerType + ":" + errorCode); }
            public void onComplete() { }
            public void qualityChanged(int quality) { }
        });
        return player;
    }

    @Test
    public void aStreamThatNeverGetsReadyEndsInTheBuiltInPlayersLoadTimeout() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, -1));
        SimplePlayer player = newPlayer(0);
        player.play("http://127.0.0.1/stalled.m3u8");
        // 31 s of looper time lets the built-in player's load timeout fire; the one error it
        // reports is for type 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        assertEquals("[0:1001]", errors.toString());
    }

    @Test
    public void magnetSourceEndsInThePlayersErrorThroughTheBytefogService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, -1));
        // This Robolectric property makes bindService reach the services declared in the manifest,
        // so the magnet source goes through the real service. The finally block clears it, so
        // later tests in the same JVM don't inherit it.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            SimplePlayer player = newPlayer(0);
            // a stream chosen while the service still starts for a magnet: the magnet's session
            // hears nothing more, so its error doesn't stop the stream
            player.play("magnet:?xt=urn:btih:0123456789abcdef");
            player.play("http://127.0.0.1/live.m3u8");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[]", errors.toString());
            // The stream chosen last is still loading.
            assertEquals(AbstractMediaPlayer.PlayerState.LOADING, player.getState());

            player.play("magnet:?xt=urn:btih:0123456789abcdef");
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }

        // The list holds one error, from the second magnet.
        assertEquals("[0:-18002]", errors.toString());
    }

    @Test
    public void aFilePathWithNoSchemePlaysAfterAStreamInBothPlayers() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, -1));
        // Runs once per engine, 0 then 5; stop() ends each player before the next is made.
        for (int type : new int[]{0, 5}) {
            SimplePlayer player = newPlayer(type);
            player.play("http://127.0.0.1/live.m3u8");
            // A path with no scheme replacing a stream must leave the player loading on either
            // engine.
            player.play("/sdcard/Movies/film.mp4");

            assertEquals("type " + type, AbstractMediaPlayer.PlayerState.LOADING, player.getState());
            player.stop();
        }
    }

    @Test
    public void subtitlesCoverThePlayerWhereverItsParentPlacesIt() {
        SimplePlayer player = newPlayer(5);
        player.play("http://127.0.0.1/live.m3u8");
        // Places the player at (100, 50) in its parent at 640x360. The subtitle view, taken as its
        // last child, must cover it from the player's own origin.
        player.layout(100, 50, 740, 410);
        player.stop();

        View subtitles = player.getChildAt(player.getChildCount() - 1);
        // Child bounds are relative to the player, so 0,0 shows the parent's offset is not applied
        // to the subtitles.
        assertEquals("0,0 640x360", subtitles.getLeft() + "," + subtitles.getTop() + " " + subtitles.getWidth() + "x" + subtitles.getHeight());
    }
}
