/*
 * Sends a login pixel only when the account differs from the last one sent, and keeps that account
 * in private preferences so the check holds across restarts.
 */
package ru.cn.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import ru.cn.utils.http.HttpClient;

class AmberDataTracker {
    private final String appId;
    private final SharedPreferences prefs;

    private String account;

    AmberDataTracker(Context context, String appId) {
        prefs = context.getSharedPreferences("amber_data_prefs", Context.MODE_PRIVATE);
        this.appId = appId;
        this.account = prefs.getString("amber_data_account", null);
    }

    void trackLogin(String account, String androidId, String gadId, String ipAddress, String ua) {
        if (this.account == null || !this.account.equals(account)) {
            String url = AmberDataPixel.trackingUrl(appId, account, androidId, gadId, ipAddress,ua);
            HttpClient.sendRequestAsync(url, ua);

            // The account is recorded as sent before the asynchronous request finishes, so a
            // failed request is not retried for the same account.
            this.account = account;
            prefs.edit().putString("amber_data_account", account).apply();
        }
    }

}
