// Plain stand-in for the myTarget SDK (not served): a native ad's content. The stand-in never
// creates one.
package com.my.target.nativeads.banners;

import com.my.target.common.models.ImageData;

public abstract class NativePromoBanner {
    public abstract String getNavigationType();

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract String getCtaText();

    public abstract ImageData getIcon();

    public abstract ImageData getImage();
}
