/*
 * Attaches the stored access token to outgoing OkHttp requests and renews it once when the server
 * rejects it. intercept runs before each request, loading or creating the account through
 * Authorization.getAccount and setting the access_token query parameter. authenticate runs on a
 * 401 response with a Bearer challenge, renews the token and resends the original request with the
 * new one.
 */
package ru.cn.api.authorization;

import android.content.Context;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import ru.cn.api.authorization.retrofit.AuthApi;

public class AuthorizationInterceptor implements Authenticator, Interceptor {
    private final Context context;
    private final AuthApi authApi;
    private final long contractorId;

    public AuthorizationInterceptor(Context context, AuthApi authApi, long contractorId) {
        this.context = context;
        this.authApi = authApi;
        this.contractorId = contractorId;
    }

    /**
     * setQueryParameter replaces any access_token already in the URL, so a resent request carries
     * only the renewed token.
     */
    private static Request getAuthorizedRequest(Request request, String accessToken) {
        HttpUrl url;

        url = request.url()
                .newBuilder()
                .setQueryParameter("access_token", accessToken)
                .build();

        return request.newBuilder()
                .url(url)
                .build();
    }

    /**
     * Counts the responses linked through priorResponse: the first 401 gives 0, while a 401 to the
     * resent request gives 1.
     */
    private int retryCount(Response response) {
        int result = 0;

        if (response == null) {
            return result;
        }

        while ((response = response.priorResponse()) != null) {
            result++;
        }

        return result;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // Gives up after one retry; returning null makes OkHttp hand the failed response to the
        // caller instead of looping.
        if (retryCount(response) > 0) {
            return null;
        }

        String challenge = response.header("WWW-Authenticate");
        if (response.code() == 401 && challenge != null && challenge.startsWith("Bearer")) {
            Account acc = Authorization.getAccount(context, authApi, contractorId);

            if (acc != null) {
                String accessToken = Authorization.renewToken(context, authApi, acc, contractorId);
                if (accessToken != null) {
                    return getAuthorizedRequest(response.request(), accessToken);
                }
            }
        }

        return null;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Account acc = Authorization.getAccount(context, authApi, contractorId);

        // Without an account, for example when the anonymous grant failed, the request goes out
        // unauthenticated.
        if (acc == null) {
            return chain.proceed(chain.request());
        }

        String accessToken = acc.getToken() != null ? acc.getToken().accessToken : null;
        Request request = accessToken != null
                ? getAuthorizedRequest(chain.request(), accessToken)
                : chain.request();

        return chain.proceed(request);
    }
}
