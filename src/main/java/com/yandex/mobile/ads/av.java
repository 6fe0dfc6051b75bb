/*
 * Keeps one lazily created av and passes requests for a Context on to
 * com.yandex.mobile.ads.network.d.a(context).
 */
package com.yandex.mobile.ads;

import android.content.Context;

class av {

    private static final Object b = new Object();
    private static volatile av a;

    public static av a() {
        // Double-checked locking; the volatile field lets threads that skip the lock see a fully
        // built instance.
        if (a == null) {
            synchronized (b) {
                if (a == null) {
                    a = new av();
                }
            }
        }
        return a;
    }

    synchronized void a(Context context, com.yandex.mobile.ads.network.core.q request) {
        com.yandex.mobile.ads.network.d.a(context).a(request);
    }

    public void a(Context context, String url) {
        com.yandex.mobile.ads.network.d.a(context).a(new av$1(url));
    }
}
