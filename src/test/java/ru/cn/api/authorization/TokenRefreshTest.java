/*
 * Drives the user-data calls against the test backend with an account whose stored access token
 * was overwritten, and checks that storage ends up with a new token and exactly one added
 * playlist.
 */
package ru.cn.api.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import ru.cn.tw.Backend;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.cn.api.ServiceLocator;
import ru.cn.api.registry.Service;
import ru.cn.api.userdata.UserData;
import ru.cn.utils.http.HttpClient;

/** A protected call with a stale access token gets a 401, refreshes the token once and goes through. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TokenRefreshTest {

    @Test
    public void staleTokenIsRefreshedAndTheCallRetried() throws Exception {
        // The API URL and the HTTP client must both be set up before any request is made.
        ru.cn.utils.customization.Config.API_URL = Backend.url();
        Context context = RuntimeEnvironment.getApplication();
        HttpClient.initialize(context);

        // Clearing the location and removing the account for the user-data contractor makes the
        // test start with no stored account.
        ServiceLocator.clearWhereAmI();
        long contractorId = ServiceLocator.getRegistryService(context, Service.Type.user_data, null).getContractorId();
        AccountStorage.removeAccount(context, contractorId);

        // the first call gets a new anonymous account
        assertEquals(0, UserData.getUserPlaylists(context).size());
        Account account = AccountStorage.getAccount(context, contractorId);
        account.getToken().accessToken = "stale";
        // Saving puts the stale token into storage in place of the real one.
        AccountStorage.saveAccount(context, account, contractorId);

        assertTrue(UserData.addUserPlaylist(context, "Travel", "http://playlists.example/travel.m3u"));
        assertNotEquals("stale", AccountStorage.getAccount(context, contractorId).getToken().accessToken);
        // Exactly one playlist exists, so the add took effect once even though its first attempt
        // was refused.
        assertEquals(1, UserData.getUserPlaylists(context).size());
    }
}
