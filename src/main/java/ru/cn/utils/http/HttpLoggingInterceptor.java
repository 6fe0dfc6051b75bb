/*
 * Logs one debug line per call as method|status|seconds|url, e.g. "GET|200|0.153|" followed by the
 * URL.
 */
package ru.cn.utils.http;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpLoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        long startNs = System.nanoTime();
        Request request = chain.request();
        String url = request.url().toString();
        Response response = null;
        // Stays 0 when proceed throws, so failed calls are still logged in finally, with status 0.
        int code = 0;

        try {
            response = chain.proceed(request);
            if (response != null) {
                code = response.code();
                // Taken from the response's request, which can differ from the original URL after
                // redirects.
                url = response.request().url().toString();
            }
        } finally {
            long tookNs = System.nanoTime() - startNs;

            StringBuilder sb = new StringBuilder();
            sb.append(request.method());
            sb.append("|").append(code);
            // Replacing the comma keeps a dot separator in locales that format 0.153 as "0,153".
            String t = String.format("%.3f", tookNs / 1e9f).replace(",", ".");
            sb.append("|").append(t);
            sb.append("|").append(url);
            Log.d("HttpClient", sb.toString());
        }

        return response;
    }
}
