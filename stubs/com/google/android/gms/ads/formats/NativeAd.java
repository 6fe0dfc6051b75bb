// Plain stand-in for Play services ads (not served): the native ad formats' common type. The
// stand-in never creates one.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
