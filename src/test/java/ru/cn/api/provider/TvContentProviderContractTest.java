package ru.cn.api.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.UriMatcher;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TvContentProviderContractTest {

    @Test
    public void everyUriLandsOnItsProviderCase() throws Exception {
        TvContentProvider provider = Robolectric.setupContentProvider(TvContentProvider.class, "ru.cn.api.tw");
        Field matcherField = TvContentProvider.class.getDeclaredField("uriMatcher");
        matcherField.setAccessible(true);
        UriMatcher matcher = (UriMatcher) matcherField.get(provider);

        LongSparseArray<String> options = new LongSparseArray<>();
        options.put(7, "a");

        Object[][] cases = {
                {TvContentProviderContract.channels(), "URI_CHANNELS"},
                {TvContentProviderContract.channel(5), "URI_CHANNEL"},
                {TvContentProviderContract.channelLocations(5), "URI_CHANNELS_LOCATIONS"},
                {TvContentProviderContract.nextChannelUri(5), "URI_CHANNELS_NEXT"},
                {TvContentProviderContract.prevChannelUri(5), "URI_CHANNELS_PREV"},
                {TvContentProviderContract.currentTelecasts(), "URI_CHANNELS_CURR_TCS"},
                {TvContentProviderContract.channelByNumberUri(3), "URI_CHANNEL_BY_NUMBER"},
                {TvContentProviderContract.lastChannelUri(), "URI_LAST_CHANNEL"},
                {TvContentProviderContract.channelScheduleUri(5, 2, "2024-03-01"), "URI_SCHEDULE"},
                {TvContentProviderContract.telecastUri(9), "URI_SCHEDULE_ITEM"},
                {TvContentProviderContract.telecastUriByTime(5, 1700000000), "URI_SCHEDULE_ITEM_BY_TIME"},
                {TvContentProviderContract.telecastLocationsUri(9), "URI_SCHEDULE_LOCATIONS"},
                {TvContentProviderContract.prevNextTelecasts(4, 9), "URI_NAVIGATION_ITEMS"},
                {TvContentProviderContract.playlistUri(), "URI_PLAYLISTS"},
                {TvContentProviderContract.contractor(), "URI_OWN_CONTRACTOR"},
                {TvContentProviderContract.contentProviders(), "URI_CONTENT_PROVIDERS"},
                {TvContentProviderContract.userPornoPinCode(), "URI_USER_PIN_CODE"},
                {TvContentProviderContract.rubricatorUri(), "URI_RUBRICATOR"},
                {TvContentProviderContract.rubricatorUri(4), "URI_RUBRICATOR_ITEM"},
                {TvContentProviderContract.rubricItemsUri(4, options), "URI_RUBRICATOR_ITEMS"},
                {TvContentProviderContract.rubricSearchItemsUri(4, options), "URI_RUBRICATOR_SEARCH_ITEMS"},
                {TvContentProviderContract.rubricRelatedUri(9), "URI_RELATED_RUBRICATOR_ITEMS"},
        };

        for (Object[] c : cases) {
            Field code = TvContentProvider.class.getDeclaredField((String) c[1]);
            code.setAccessible(true);
            assertEquals(c[1] + " " + c[0], code.getInt(null), matcher.match((Uri) c[0]));
        }
    }

    @Test
    public void parametersAreWhereTheProviderReadsThem() {
        Uri schedule = TvContentProviderContract.channelScheduleUri(5, 2, "2024-03-01");
        assertEquals("2024-03-01", schedule.getPathSegments().get(1));
        assertEquals("5", schedule.getLastPathSegment());
        assertEquals("2", schedule.getQueryParameter("territoryId"));

        assertEquals("5", TvContentProviderContract.telecastUriByTime(5, 1700000000).getQueryParameter("cnId"));
        assertEquals("9", TvContentProviderContract.prevNextTelecasts(4, 9).getQueryParameter("telecast"));

        LongSparseArray<String> options = new LongSparseArray<>();
        options.put(7, "a b");
        options.put(3, "c");
        assertEquals("3:c,7:a b", TvContentProviderContract.rubricItemsUri(4, options).getQueryParameter("rubric_options"));
        assertNull(TvContentProviderContract.rubricItemsUri(4, null).getQueryParameter("rubric_options"));
    }
}
