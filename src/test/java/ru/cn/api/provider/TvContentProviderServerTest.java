/*
 * Runs TvContentProvider's queries, inserts and deletes, along with code sign-in and playlist
 * loading, against a local test backend. Before each test, setUp puts the backend's URL into
 * API_URL, removes the stored account for contractor 2 and clears the provider's cache, so no test
 * sees another test's account or cached replies. Most tests read results through column, which
 * collects one column of a query as strings. The schedule merge test uses the Schedule class
 * directly and needs no backend.
 */
package ru.cn.api.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ru.cn.start.Launcher;
import ru.cn.tw.Backend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import ru.cn.api.authorization.AccountStorage;
import ru.cn.api.authorization.Authorization;
import ru.cn.api.authorization.CodeAuthorizationChallenge;
import ru.cn.api.iptv.IptvLoader;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.tw.Installed;
import ru.cn.utils.http.NetworkException;

/** The provider's jobs run against the replacement backend in stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.SignedPackages.class)
public class TvContentProviderServerTest {
    private static String server;

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        server = Backend.url();
        ru.cn.utils.customization.Config.API_URL = server;
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();

        // log out, as the settings do: each test starts with an anonymous account of its own
        AccountStorage.removeAccount(context, 2);
        // Deleting the clear_cache URI empties the provider's cached replies.
        resolver.delete(Uri.parse("content://ru.cn.api.tw/clear_cache"), null, null);
    }

    @After
    public void tearDown() throws Exception {
        Installed.endProcess();
    }

    /**
     * The selection is passed through unchanged, and the tests use it as a filter name such as hd,
     * favourite or more. Try-with-resources closes the cursor even if reading throws.
     */
    private List<String> column(Uri uri, String selection, String column) {
        List<String> values = new ArrayList<>();

        try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndex(column)));
            }
        }
        return values;
    }

    /**
     * Builds the schedule URI for the local calendar day that lies daysBack days before today,
     * formatted as yyyy-MM-dd; a daysBack of 0 means today.
     */
    private Uri schedule(long channelId, int daysBack) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysBack);

        return TvContentProviderContract.channelScheduleUri(channelId, 0, new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime()));
    }

    @Test
    public void channelListsFollowThePlaylistAndTheGuideCategories() {
        Uri channels = TvContentProviderContract.channels();

        // Channels come in playlist order and are numbered from 1; only Music Box is flagged as
        // denied.
        assertEquals(Arrays.asList("City One", "Sport Arena HD", "Kids Planet", "Music Box", "Peer Relay"), column(channels, null, "title"));
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), column(channels, null, "number"));
        assertEquals(Arrays.asList("0", "0", "0", "1", "0"), column(channels, null, "is_denied"));
        // Each selection filter keeps only its matching channels: one channel each for hd, porno
        // and intersections.
        assertEquals(Arrays.asList("102"), column(channels, "hd", "cn_id"));
        assertEquals(Arrays.asList("105"), column(channels, "porno", "cn_id"));
        assertEquals(Arrays.asList("107"), column(channels, "intersections", "cn_id"));
    }

    @Test
    public void favouriteIsStoredOnTheServerAndListed() {
        assertNotNull(resolver.insert(Uri.parse("content://ru.cn.api.tw/favourite_channels/103"), new ContentValues()));
        assertEquals(Arrays.asList("103"), column(TvContentProviderContract.channels(), "favourite", "cn_id"));

        // Listing again after clearing the cache still shows the favourite, so it was stored on
        // the backend and not only in the provider's cache.
        resolver.delete(Uri.parse("content://ru.cn.api.tw/clear_cache"), null, null);
        assertEquals(Arrays.asList("103"), column(TvContentProviderContract.channels(), "favourite", "cn_id"));
    }

    @Test
    public void scheduleOfTodayAndThreeDaysBackIsWholeWithRecordsForEndedTelecasts() {
        // Telecast times are compared in seconds since the epoch.
        long now = System.currentTimeMillis() / 1000L;

        for (int daysBack : new int[]{0, 3}) {
            try (Cursor cursor = resolver.query(schedule(101, daysBack), null, null, null, null)) {
                // Each of the two days holds 14 telecasts.
                assertEquals(14, cursor.getCount());
                // An end of 0 marks the first row. After it, each telecast must start exactly when
                // the previous one ended, so the day has no gaps and no overlaps.
                long end = 0;

                while (cursor.moveToNext()) {
                    long time = cursor.getLong(cursor.getColumnIndex("time"));
                    long duration = cursor.getLong(cursor.getColumnIndex("duration"));

                    assertTrue(end == 0 || end == time);
                    // has_record is 1 exactly for the telecasts that ended before now.
                    assertEquals(time + duration < now, cursor.getInt(cursor.getColumnIndex("has_record")) == 1);
                    end = time + duration;
                }
            }
        }
    }

    /** The guide put another telecast in a slot already stored: the two start at once. */
    @Test
    public void aTelecastStartingWithAStoredOneIsMergedIntoTheSchedule() throws Exception {
        Schedule schedule = new Schedule();
        // Telecasts 1 and 2 fill the hours from 20:00 to 22:00 of one day.
        schedule.add(Arrays.asList(telecast(1, 20), telecast(2, 21)));

        // on a thread of its own, so a merge that never ends fails the test
        FutureTask<Integer> merge = new FutureTask<>(() -> schedule.add(Arrays.asList(telecast(3, 20))));
        Thread thread = new Thread(merge);
        // As a daemon thread, it cannot keep the JVM alive if the merge hangs.
        thread.setDaemon(true);
        thread.start();
        // get waits at most 10 seconds and otherwise throws TimeoutException; the merge must
        // return 1.
        assertEquals(1, (int) merge.get(10, TimeUnit.SECONDS));
    }

    private static Telecast telecast(long id, int hour) {
        // Each telecast lasts 3600 seconds, one hour, from the given hour of a fixed day.
        return Telecast.fromJson("{\"id\":" + id + ",\"duration\":3600,\"date\":{\"year\":2026,\"month\":12,\"day\":17,\"hour\":" + hour + "}}");
    }

    @Test
    public void endedTelecastIsLocatedInTheArchive() {
        // Takes the first telecast of channel 102 from two days back as an ended one.
        String telecastId = column(schedule(102, 2), null, "telecastId").get(0);

        try (Cursor cursor = resolver.query(TvContentProviderContract.telecastLocationsUri(Long.parseLong(telecastId)), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The archive location is built from the backend URL and the telecast id, and it is
            // served for contractor 2.
            assertEquals(server + "archive/" + telecastId + ".m3u8", cursor.getString(cursor.getColumnIndex("location")));
            assertEquals("ACCESS_ALLOWED", cursor.getString(cursor.getColumnIndex("status")));
            assertEquals(2, cursor.getLong(cursor.getColumnIndex("contractor_id")));
        }
    }

    @Test
    public void catalogueItemsComeInPages() {
        Uri news = TvContentProviderContract.rubricItemsUri(10, null);

        try (Cursor first = resolver.query(news, null, null, null, null)) {
            // The first page holds 35 items and reports through the no_more_data extra that more
            // are to come.
            assertEquals(35, first.getCount());
            assertFalse(first.getExtras().getBoolean("no_more_data"));
        }

        // The selection more asks for the next page. The cursor then holds more than the first
        // page's items and reports that no more data remains.
        try (Cursor more = resolver.query(news, null, "more", null, null)) {
            assertTrue(more.getCount() > 35);
            assertTrue(more.getExtras().getBoolean("no_more_data"));
        }
    }

    @Test
    public void userPlaylistIsAddedAndItsChannelsJoinTheList() {
        ContentValues playlist = new ContentValues();
        playlist.put("title", "Travel");
        playlist.put("location", server + "playlists/extra.m3u");

        // Inserting stores the playlist, and listing the playlist URI returns its location.
        assertNotNull(resolver.insert(TvContentProviderContract.playlistUri(), playlist));
        assertEquals(Arrays.asList(server + "playlists/extra.m3u"), column(TvContentProviderContract.playlistUri(), null, "location"));

        // the playlist names the channel by title only: the guide gives its id
        List<String> ids = column(TvContentProviderContract.channels(), null, "cn_id");
        // Channel 106 from the added playlist joins the list beside the main playlist's channels,
        // such as 101.
        assertTrue(ids.contains("106"));
        assertTrue(ids.contains("101"));
    }

    @Test
    public void parentalPinIsStoredAndReadBackReplaced() {
        // The second insert must replace the first pin.
        for (String pin : new String[]{"4321", "1111"}) {
            ContentValues values = new ContentValues();
            values.put("pin_code", pin);
            resolver.insert(TvContentProviderContract.userPornoPinCode(), values);
        }

        // a new provider has no cached pin and asks the server
        Robolectric.setupContentProvider(TvContentProvider.class, "ru.cn.api.tw");
        // The pin is read back under the column pincode, although it is written as pin_code.
        assertEquals(Arrays.asList("1111"), column(TvContentProviderContract.userPornoPinCode(), null, "pincode"));
    }

    @Test
    public void signInWithCodeGivesTheAccount() throws Exception {
        // Starts a code sign-in for contractor 2 with the app's callback URI.
        CodeAuthorizationChallenge challenge = Authorization.codeChallenge(context, 2, "ptv29783051://callback");

        HttpURLConnection page = (HttpURLConnection) new URL(challenge.authorizeUri().toString()).openConnection();
        // Redirects are not followed, so the Location header carrying the callback can be read
        // directly.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");

        // Handing the redirect back completes the sign-in and stores the account for contractor 2.
        assertTrue(challenge.proceedAuthorization(redirect));
        assertEquals("viewer@example.org", AccountStorage.getAccount(context, 2).getLogin());
    }

    @Test
    public void playlistAnswering404GivesTheNetworkError() throws Exception {
        try {
            // The backend answers 404 for this playlist, and getUserChannels must raise that as a
            // NetworkException.
            IptvLoader.getUserChannels(context, server + "playlists/missing.m3u");
            fail();
        } catch (NetworkException e) {
            // UserPlaylistAddEditDialog shows its network error for this
        }
    }
}
