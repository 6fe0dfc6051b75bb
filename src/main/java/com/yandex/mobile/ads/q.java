/*
 * Processes ad URLs on a background thread and hands each one to a callback. The static a methods
 * wrap a single URL in a list, pick a callback and start a worker thread, and that thread calls
 * d.a for each non-empty URL. As a result every callback runs off the caller's thread. The c
 * callback follows HTTP redirects up to a limit, opens the final address unless a native ad is
 * set, and sends a click report. The b callback queues a network request through the shared av.
 */
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class q {

    public static void a(Context context, String adUrl) {
        a(Arrays.asList(adUrl), new b(context));
    }

    public static void a(Context context, String url, n adParams,
                         boolean forceOpen, ResultReceiver receiver) {

        a(context, url, adParams, forceOpen, receiver, null, null);
    }

    public static void a(Context context, String url, n adParams,
                         boolean forceOpen, ResultReceiver receiver,
                         com.yandex.mobile.ads.nativeads.a nativeAd,
                         com.yandex.mobile.ads.report.b.a reportParams) {

        d urlCallback = new c(context, adParams, forceOpen, receiver, nativeAd, reportParams);
        a(Arrays.asList(url), urlCallback);
    }

    /**
     * No thread is started when s.a rejects the collection; otherwise each call starts one new
     * Thread that handles all URLs in order.
     */
    public static void a(Collection<String> urls, d callback) {
        if (!s.a(new Collection[]{urls})) {
            new a(urls, callback).start();
        }
    }

    /* package */ static class c implements d {

        /**
         * Held weakly so a running worker does not keep the Context alive; once it is collected,
         * the report step is skipped.
         */
        private final WeakReference<Context> c;
        private final String f;
        private final ResultReceiver b_3;
        private final boolean d;
        /**
         * Maximum number of redirect hops b will follow, taken from adParams.i(); with 0 the URL
         * is used exactly as given.
         */
        private final int a_4;
        private final com.yandex.mobile.ads.nativeads.a e;
        private final com.yandex.mobile.ads.report.b.a g;

        public c(Context context, n adParams, boolean forceOpen, ResultReceiver receiver,
                 com.yandex.mobile.ads.nativeads.a nativeAd, com.yandex.mobile.ads.report.b.a reportParams) {

            this.c = new WeakReference<>(context);
            this.e = nativeAd;
            this.g = reportParams;
            this.b_3 = receiver;
            this.a_4 = adParams.i();
            this.d = forceOpen;
            this.f = adParams.a();
        }

        /* package */ com.yandex.mobile.ads.report.b a(String blockId, com.yandex.mobile.ads.report.b.a reportParams) {
            Map<String, Object> params = new HashMap<>();
            params.put("block_id", blockId);

            if (reportParams != null) {
                params.putAll(reportParams.a());
            }

            return new com.yandex.mobile.ads.report.b(com.yandex.mobile.ads.report.b.b_2.CLICK, params);
        }

        @Override
        public void a(String url) {
            String targetUrl = b(url);

            // With a native ad present only the click report is sent, and the URL is not opened
            // here.
            if (e == null) {
                com.yandex.mobile.ads.b.a(c.get(), targetUrl, d, b_3);
            }

            Context context = c.get();
            if (context != null) {
                com.yandex.mobile.ads.report.b report = a(f, g);
                com.yandex.mobile.ads.report.a.a(context).a(report);
            }
        }

        /* package */
        boolean a(int responseCode, String location) {
            // True only for codes 300 to 399 that carry a non-empty Location header, so any other
            // response ends the chase at the current target.
            return responseCode >= HttpURLConnection.HTTP_MULT_CHOICE &&
                    responseCode < HttpURLConnection.HTTP_BAD_REQUEST &&
                    !TextUtils.isEmpty(location);
        }

        /* package */
        String b(String url) {
            int redirect = 0;
            String target = url;
            HttpURLConnection connection = null;
            // Example with a_4 = 3: A answers 302 to B and B answers 200, so B is returned. A
            // cycle A to B to A to B stops after three hops and returns B.
            while (redirect < a_4) {
                String location;
                try {
                    if (com.yandex.mobile.ads.utils.j.b(target) || !com.yandex.mobile.ads.utils.j.d(target)) {
                        return target;
                    }
                    connection = c(target);

                    int response = connection.getResponseCode();
                    location = connection.getHeaderField(al.LOCATION.a());

                    if (!a(response, location)) {
                        return target;
                    }
                } catch (Exception e) {
                    // a failed attempt uses up one step and is retried with the same url
                    location = target;
                } finally {
                    s.a(connection);
                }
                redirect++;
                target = location;
            }

            return target;
        }

        /* package */
        HttpURLConnection c(String url) throws IOException {
            HttpURLConnection connection = ak.a(url, h.a.a);
            // Redirects are turned off so b() sees each 3xx response and its Location itself,
            // which lets it count and cap the hops.
            connection.setInstanceFollowRedirects(false);

            return connection;
        }
    }

    /* package */ static class b implements d {
        private final WeakReference<Context> a;
        private final av b;

        public b(Context context) {
            this.a = new WeakReference<>(context);
            this.b = av.a();
        }

        @Override
        public void a(String url) {
            Context context = a.get();
            if (context != null) {
                // Each URL becomes its own request with a q$b$1 listener built from the same URL;
                // nothing is sent once the Context has been collected.
                com.yandex.mobile.ads.network.request.e request =
                        new com.yandex.mobile.ads.network.request.e(url, new q$b$1(url));

                b.a(context, request);
            }
        }
    }

    /* package */ interface d {
        /**
         * @param url address to resolve, never null or empty
         */
        void a(String url);
    }

    private static class a extends Thread {
        private final Collection<String> a;
        private final d b;

        a(Collection<String> urls, d callback) {
            this.a = urls;
            this.b = callback;
        }

        @Override
        public void run() {
            // The loop runs over the collection returned by s.a, not over the field; null or empty
            // strings are skipped, which keeps the non-empty contract of d.a.
            Collection<String> safeUrls = s.a(a);

            for (String url : safeUrls) {
                if (!TextUtils.isEmpty(url)) {
                    b.a(url);
                }
            }
        }
    }
}
