// Plain stand-in for the IMA SDK (not served). It requests no ad: every ad request ends in an
// empty-response error to the loader's error listeners.
package com.google.ads.interactivemedia.v3.api;

import java.util.List;

public interface AdsRenderingSettings {
    boolean getDisableUi();

    boolean isRenderCompanions();

    void setBitrateKbps(int bitrate);

    void setMimeTypes(List<String> mimeTypes);
}
