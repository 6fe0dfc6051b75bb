// Plain stand-in for the Facebook audience network SDK (not served). The error its listener would get.
package com.facebook.ads;

public final class AdError {
    private AdError() {
    }
}
