// Plain stand-in for the Yandex mobile ads SDK (not served). It loads no ad.
package com.yandex.mobile.ads;

public final class AdRequestError {
    private final int code;

    AdRequestError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
