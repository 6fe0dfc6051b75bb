/*
 * Completes the authorization-code login for one contractor. Authorization.codeChallenge creates
 * it with the authorize URI to open and the redirect URI to watch for. Each URL passed to
 * proceedAuthorization is checked; on a redirect it exchanges the code for a token, fetches the
 * account name, saves the logged-in account and clears a content provider cache.
 */
package ru.cn.api.authorization;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import ru.cn.api.ServiceLocator;
import ru.cn.api.authorization.replies.AccountInfo;
import ru.cn.api.authorization.replies.TokenReply;
import ru.cn.api.authorization.retrofit.AuthApi;
import ru.cn.api.registry.replies.WhereAmI;
import ru.cn.statistics.AnalyticsManager;
import ru.cn.utils.Logger;

public class CodeAuthorizationChallenge {
    private final Context context;
    private final Uri authorizeUri;
    private final String redirectUri;
    private final AuthApi authApi;
    private final long contractorId;

    CodeAuthorizationChallenge(Context context, AuthApi authApi, long contractorId, Uri authorizeUri, String redirectUri) {
        // Holds the application context rather than the caller's, so no activity is retained.
        this.context = context.getApplicationContext();
        this.authApi = authApi;
        this.redirectUri = redirectUri;
        this.contractorId = contractorId;
        this.authorizeUri = authorizeUri;
    }

    private void trackLogin(long accountId) {
        if (contractorId == 2L) {
            try {
                WhereAmI whereAmI = ServiceLocator.getWhereAmI(context);
                AnalyticsManager.trackLogin(context, whereAmI.ipAddress, accountId);
            } catch (Exception e) {
                Log.e("CodeChallenge", "Unable to get ipv4", e);
            }
        }
    }

    public Uri authorizeUri() {
        return authorizeUri;
    }

    public boolean proceedAuthorization(String url) {
        // Any URL not starting with the redirect URI is not handled and yields false.
        if (!url.startsWith(redirectUri)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }

        Account acc = AccountStorage.getAccount(context, contractorId);
        // Accounts created from an anonymous grant or a legacy token have no login; only for these
        // is the access token sent along with the code exchange.
        String anonymousToken = acc != null && acc.getToken() != null && acc.getLogin() == null
                ? acc.getToken().accessToken
                : null;

        TokenReply tokenReply;

        try {
            String code = uri.getQueryParameter("code");
            tokenReply = Authorization.codeToken(authApi, code, redirectUri, anonymousToken);
        } catch (Exception e) {
            Logger.e("CodeChallenge", "Unable to retrieve token by code", e);
            return false;
        }

        // A null reply means the token request failed at the HTTP level.
        if (tokenReply == null) {
            return false;
        }

        Account.Token token = tokenReply.token();

        if (token != null) {
            AccountInfo info = null;

            try {
                info = authApi.account(token.accessToken).execute().body();
            } catch (Exception e) {
                Logger.e("CodeChallenge", "Unable to get account name", e);
            }

            // If the account lookup fails, the login is stored as "unknown", so it stays non-null
            // and the account is no longer treated as anonymous.
            String login = info != null ? info.accountName : "unknown";

            Account account = new Account(login, token);
            AccountStorage.saveAccount(context, account, contractorId);

            Uri clearCacheUri = new Uri.Builder().scheme("content")
                    .authority("ru.cn.api.tw")
                    .appendPath("clear_cache")
                    .build();
            context.getContentResolver().delete(clearCacheUri, null, null);

            if (info != null) {
                trackLogin(info.accountId);
            }
        }

        // True means the redirect was handled, even when the reply held no token and nothing was
        // saved.
        return true;
    }
}
