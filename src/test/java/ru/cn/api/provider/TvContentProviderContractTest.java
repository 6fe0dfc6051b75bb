package ru.cn.api.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.UriMatcher;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TvContentProviderContractTest {

    /**
     * The player's previous/next telecast, the related rubric and the accounts' content providers:
     * no job test reaches these URIs, and a wrong one only leaves its loader empty. The
     * navigation's telecast is read from its query.
     */
    @Test
    public void navigationRelatedRubricAndContentProviderUrisLandOnTheirProviderCases() throws Exception {
        TvContentProvider provider = Robolectric.setupContentProvider(TvContentProvider.class, "ru.cn.api.tw");
        Field matcherField = TvContentProvider.class.getDeclaredField("uriMatcher");
        matcherField.setAccessible(true);
        UriMatcher matcher = (UriMatcher) matcherField.get(provider);

        Object[][] cases = {
                {TvContentProviderContract.prevNextTelecasts(4, 9), "URI_NAVIGATION_ITEMS"},
                {TvContentProviderContract.contentProviders(), "URI_CONTENT_PROVIDERS"},
                {TvContentProviderContract.rubricRelatedUri(9), "URI_RELATED_RUBRICATOR_ITEMS"},
        };

        for (Object[] c : cases) {
            Field code = TvContentProvider.class.getDeclaredField((String) c[1]);
            code.setAccessible(true);
            assertEquals(c[1] + " " + c[0], code.getInt(null), matcher.match((Uri) c[0]));
        }
        assertEquals("9", TvContentProviderContract.prevNextTelecasts(4, 9).getQueryParameter("telecast"));
    }
}
