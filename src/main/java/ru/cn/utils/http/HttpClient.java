/*
 * Wraps OkHttp in a small stateful client: sendRequest stores a Response that getContent,
 * getContentReader, getHeader and getStatusCode then read. initialize must run first. It builds
 * the shared OkHttpClient with timeouts, logging and a cookie jar persisted in shared preferences,
 * and it computes the default User-Agent. The no-arg constructor, the static async helpers and
 * Builder all start from that shared client. Headers added with addHeader go on every request that
 * instance sends.
 */
package ru.cn.utils.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.util.Pair;
import android.util.Log;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.cn.utils.Utils;

public class HttpClient {
    /**
     * Set only by initialize and null until then, so constructors and helpers used earlier get a
     * null client.
     */
    private static OkHttpClient defaultHttpClient;

    /**
     * Replaced by initialize with a name/version/OS/device string, or with "unknown" if the
     * package lookup fails.
     */
    private static String defaultUserAgent = "OkHttp3";
    private String userAgent;

    private OkHttpClient httpClient;
    /**
     * Last response of sendRequest. It is cleared before each new request, so after a failed
     * execute it stays null.
     */
    private Response response;
    /**
     * Caches the body text, because an OkHttp response body can be read only once.
     */
    private String content;
    private List<Pair<String, String>> requestHeaders = new ArrayList<Pair<String, String>>();

    public enum Method {GET, POST, HEAD}

    public HttpClient() {
        this(defaultHttpClient);
    }

    private HttpClient(OkHttpClient client) {
        httpClient = client;
        userAgent = defaultUserAgent;
    }

    /**
     * A non-null postBody becomes a body with no media type, so it sets no Content-Type; null
     * sends no body. header replaces any earlier value, while the extra headers use addHeader, so
     * they add to User-Agent or Accept-Language rather than replace them.
     */
    private Request createRequest(String url, Method method, String postBody) {
        RequestBody requestBody = null;

        if (postBody != null) {
            requestBody = RequestBody.create(null, postBody);
        }

        Request.Builder builder = new Request.Builder()
                .url(url)
                .method(method.toString(), requestBody)
                .header("User-Agent", userAgent)
                .header("Accept-Language", Locale.getDefault().getLanguage());

        if (requestHeaders != null) {
            for (Pair<String, String> pair : requestHeaders) {
                builder.addHeader(pair.first, pair.second);
            }
        }

        return builder.build();
    }

    public static String defaultUserAgent() {
        return defaultUserAgent;
    }

    /**
     * Must be called before any request. Cookies persist across app restarts through shared
     * preferences.
     */
    public static void initialize(Context context) {
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));

        defaultHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(20000, TimeUnit.MILLISECONDS)
                .writeTimeout(20000, TimeUnit.MILLISECONDS)
                .addInterceptor(new HttpLoggingInterceptor())
                .cookieJar(cookieJar)
                .build();

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Example: label "My App" and version "2.1 beta" give "My_App/2.1_beta", then the OS,
            // device type and device strings. Spaces are replaced only in the label, the version
            // and the OS string.
            defaultUserAgent = removeSpaces(context.getString(pi.applicationInfo.labelRes)) + '/' +
                    removeSpaces(pi.versionName) + ' ' +
                    removeSpaces(Utils.getOSString()) + " " +
                    Utils.getDeviceTypeString(context) + " " +
                    Utils.getDeviceString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            defaultUserAgent = "unknown";
        }
    }

    private static String removeSpaces(String str) {
        return str.replace(' ', '_');
    }

    /**
     * Sends a GET without waiting for it. The callback only logs, and it closes the body so the
     * connection is released.
     */
    public static void sendRequestAsync(final String requestUrl, String userAgent) {
        sendRequestAsync(requestUrl, userAgent, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.v("HttpClient", "Async request failed " + requestUrl);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.body().close();
                Log.v("HttpClient", "Async request completed " + requestUrl);
            }
        });
    }

    /**
     * A null userAgent falls back to the default one. An invalid URL makes Request.Builder throw,
     * and this is reported through onFailure with a null Call instead of being thrown to the
     * caller.
     */
    public static void sendRequestAsync(String requestUrl, String userAgent, Callback callback) {
        Request request;
        if (userAgent == null) userAgent = HttpClient.defaultUserAgent();

        try {
            request = new Request.Builder()
                    .url(requestUrl)
                    .header("User-Agent", userAgent)
                    .method(Method.GET.toString(), null)
                    .build();
        } catch (IllegalArgumentException e) {
            callback.onFailure(null, new IOException("Illegal URL " + requestUrl, e));
            return;
        }

        defaultHttpClient.newCall(request).enqueue(callback);
    }

    public void addHeader(String key, String value) {
        Pair<String, String> header = new Pair<>(key, value);
        requestHeaders.add(header);
    }

    public Call.Factory callFactory() {
        return httpClient;
    }

    /**
     * Closes the stored response's body; does nothing if no request has completed.
     */
    public void close() {
        if (response != null) {
            response.body().close();
        }
    }

    /**
     * The first call reads the whole body into memory and caches it; later calls return the cached
     * string. Throws if no request has completed.
     */
    public String getContent() throws IOException {
        if (response == null)
            throw new RuntimeException("Unable to get content — perform request first");

        if (content == null) {
            content = response.body().string();
        }

        return content;
    }

    /**
     * Streams the body without caching it. The body can be consumed only once, so this and
     * getContent cannot both read the same response.
     */
    public Reader getContentReader() {
        if (response == null)
            throw new RuntimeException("Unable to get content — perform request first");

        return response.body().charStream();
    }

    public String getHeader(String key) {
        if (response == null)
            return null;

        return response.header(key);
    }

    /**
     * Needs a completed sendRequest, because it reads the stored response directly.
     */
    public int getStatusCode() {
        return response.code();
    }

    public void sendRequest(String requestUrl) throws URISyntaxException, IOException {
        sendRequest(requestUrl, Method.GET, null);
    }

    /**
     * A null method means GET. execute blocks the calling thread. A non-2xx status does not throw,
     * so callers check getStatusCode.
     */
    public void sendRequest(String requestUrl, Method method, String postBody) throws IOException {
        if (method == null) method = Method.GET;
        response = null;
        content = null;

        Request request = createRequest(requestUrl, method, postBody);

        response = httpClient.newCall(request).execute();
    }

    public HttpClient setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /**
     * The OkHttpClient comes from the shared one through newBuilder, so it keeps the logging
     * interceptor and cookie jar, and interceptors added here run after them. The default timeouts
     * match those in initialize.
     */
    public static final class Builder {
        private Authenticator authenticator;
        private List<Interceptor> interceptors;
        private List<Interceptor> networkInterceptors;

        private long connectionTimeoutMillis = 10_000;
        /**
         * Used for both the read and the write timeout.
         */
        private long socketTimeoutMillis = 20_000;

        public Builder() {
        }

        public Builder addInterceptor(Interceptor interceptor) {
            if (interceptors == null) {
                interceptors = new ArrayList<>();
            }
            interceptors.add(interceptor);
            return this;
        }

        public Builder addNetworkInterceptor(Interceptor networkInterceptor) {
            if (networkInterceptors == null) {
                networkInterceptors = new ArrayList<>();
            }
            networkInterceptors.add(networkInterceptor);
            return this;
        }

        public HttpClient build() {
            OkHttpClient.Builder builder = defaultHttpClient.newBuilder()
                    .connectTimeout(connectionTimeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(socketTimeoutMillis, TimeUnit.MILLISECONDS)
                    .writeTimeout(socketTimeoutMillis, TimeUnit.MILLISECONDS);

            if (authenticator != null) {
                builder.authenticator(authenticator);
            }

            if (interceptors != null) {
                for (Interceptor interceptor : interceptors) {
                    builder.addInterceptor(interceptor);
                }
            }

            if (networkInterceptors != null) {
                for (Interceptor networkInterceptor : networkInterceptors) {
                    builder.addNetworkInterceptor(networkInterceptor);
                }
            }

            return new HttpClient(builder.build());
        }

        public Builder setAuthenticator(Authenticator authenticator) {
            this.authenticator = authenticator;
            return this;
        }

        public Builder setConnectionTimeoutMillis(long connectionTimeoutMillis) {
            this.connectionTimeoutMillis = connectionTimeoutMillis;
            return this;
        }

        public Builder setSocketTimeoutMillis(long socketTimeoutMillis) {
            this.socketTimeoutMillis = socketTimeoutMillis;
            return this;
        }
    }
}
