/*
 * Obtains and maintains OAuth tokens for each contractor's account through the auth service. Every
 * grant goes through token(), which adds the signature and client credentials and posts the form
 * synchronously. getAccount loads the stored account, creating an anonymous one when none exists
 * and upgrading a stored token that lacks a refresh token; renewToken exchanges the refresh token
 * and stores the result. Both are static synchronized, so they share one class-wide lock and never
 * run at the same time. codeChallenge builds the browser authorize URI and hands the code exchange
 * to CodeAuthorizationChallenge, which calls codeToken.
 */
package ru.cn.api.authorization;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;
import ru.cn.api.ServiceLocator;
import ru.cn.api.authorization.replies.AccountInfo;
import ru.cn.api.authorization.replies.TokenReply;
import ru.cn.api.authorization.retrofit.AuthApi;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.registry.Service;
import ru.cn.api.registry.replies.WhereAmI;
import ru.cn.statistics.AnalyticsManager;
import ru.cn.utils.Logger;
import ru.cn.utils.Utils;

public class Authorization {
    private static TokenReply anonymousToken(AuthApi authApi) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "dorvolio:anonymous");

        return token(authApi, params);
    }

    /**
     * Appends the "authorize" path to the auth service location, with response_type=code and the
     * client id; redirect_uri and state are added only when they are non-null.
     */
    private static Uri authorizeUri(Service auth, String redirectUri, String state) {
        Uri.Builder builder = Uri.parse(auth.getLocation())
                .buildUpon()
                .appendPath("authorize")
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId());

        if (redirectUri != null) {
            builder.appendQueryParameter("redirect_uri", redirectUri);
        }

        if (state != null) {
            builder.appendQueryParameter("state", state);
        }

        return builder.build();
    }

    public static String clientId() {
        return "CLIENT_ID";
    }

    public static CodeAuthorizationChallenge codeChallenge(Context context, long contractorId, String redirectUri) throws Exception {
        Service auth = ServiceLocator.getRegistryService(context, Service.Type.auth, contractorId);
        // No state is passed, so this authorize URI never carries a state parameter.
        Uri authorizeUri = authorizeUri(auth, redirectUri, null);

        AuthApi authApi = ServiceLocator.auth(context, contractorId);

        return new CodeAuthorizationChallenge(context, authApi, contractorId, authorizeUri, redirectUri);
    }

    static TokenReply codeToken(AuthApi authApi, String code, String redirectUri, String anonymousToken) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "authorization_code");
        params.put("code", code);

        if (redirectUri != null) {
            params.put("redirect_uri", redirectUri);
        }

        // Set by the challenge when the stored account has no login.
        if (anonymousToken != null) {
            params.put("anonymous_token", anonymousToken);
        }

        return token(authApi, params);
    }

    static synchronized Account getAccount(Context context, AuthApi authApi, long contractorId) {
        Account acc = AccountStorage.getAccount(context, contractorId);

        // With no stored account an anonymous grant is requested; any failure is logged, nothing
        // is saved and null is returned.
        if (acc == null) {
            TokenReply tokenReply = null;

            try {
                tokenReply = anonymousToken(authApi);
            } catch (Exception e) {
                Log.e("Authorization", "Unable to retrieve token", e);
                Logger.logException(e);
            }

            if (tokenReply != null && tokenReply.error == null) {
                Account.Token token = tokenReply.token();

                acc = new Account(null, token);
                AccountStorage.saveAccount(context, acc, contractorId);

                trackLogin(context, authApi, token.accessToken, contractorId);
            }
        } else {
            Account.Token token = acc.getToken();
            // refactoring old access token, add refresh token
            if (token != null && token.refreshToken == null) {
                TokenReply tokenReply = null;

                try {
                    // The old access token is sent in the refresh_token field; if the exchange
                    // fails, the account is still returned with its old token and the upgrade is
                    // tried again on the next call.
                    tokenReply = Authorization.renewToken(authApi, token.accessToken);
                } catch (Exception e) {
                    Logger.e("Authorization", "Unable to migrate to v2", e);
                }

                if (tokenReply != null && tokenReply.error == null) {
                    acc.setToken(tokenReply.token());
                    AccountStorage.saveAccount(context, acc, contractorId);
                }
            }
        }

        return acc;
    }

    static synchronized String renewToken(Context context, AuthApi authApi, Account acc, long contractorId) {
        String accessToken = null;
        Account.Token oldToken = acc.getToken();

        TokenReply tokenReply;

        try {
            // Any exception, including a network failure, is logged and yields null, so the caller
            // keeps the old token.
            tokenReply = renewToken(authApi, oldToken.refreshToken);
        } catch (Exception e) {
            Log.e("Authorization", "Unable to renew token", e);
            Logger.logException(e);
            return accessToken;
        }

        if (tokenReply == null) {
            return accessToken;
        }

        Account.Token newToken = tokenReply.token();

        // Success is judged by token() returning non-null; the stored account is then replaced and
        // an update is issued on the channels content URI before the new access token is returned.
        if (newToken != null) {
            acc.setToken(newToken);

            AccountStorage.saveAccount(context, acc, contractorId);

            Uri uri = TvContentProviderContract.channels();
            context.getContentResolver().update(uri, null, null, null);
            accessToken = newToken.accessToken;
        }

        return accessToken;
    }

    private static TokenReply renewToken(AuthApi authApi, String refreshToken) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);

        return token(authApi, params);
    }

    private static TokenReply token(AuthApi authApi, Map<String, String> params) throws IOException {
        // The signature is optional, while client_id and client_secret are always added,
        // overwriting any values already in the map.
        String signature = Utils.getSignature();
        if (signature != null) {
            params.put("signature", signature);
        }
        params.put("client_id", clientId());
        params.put("client_secret", "CLIENT_SECRET");

        Response<TokenReply> response = authApi.token(params).execute();

        // Retrofit gives a null body for non-2xx responses, so callers treat null as a failed
        // grant.
        return response.body();
    }

    private static void trackLogin(Context context, AuthApi authApi, String accessToken, long contractorId) {
        // Login is tracked only for contractor id 2; any failure, such as a missing location or
        // account reply, is logged and ignored.
        if (contractorId == 2L) {
            try {
                WhereAmI whereAmI = ServiceLocator.getWhereAmI(context);
                AccountInfo info = authApi.account(accessToken).execute().body();

                AnalyticsManager.trackLogin(context, whereAmI.ipAddress, info.accountId);
            } catch (Exception e) {
                Log.e("Authorization", "Unable to get account info", e);
            }
        }
    }
}
