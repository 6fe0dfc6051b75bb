/*
 * Minimal AdsRenderingSettings handed to the IMA ads manager that keeps whatever its setters
 * receive. disableUi and isRenderCompanions have no setter here, so both getters return false.
 */
package ru.cn.ad.video.adapters;

import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;

import java.util.List;

class IMARenderingSettings implements AdsRenderingSettings {

    private boolean disableUi;
    private boolean isRenderCompanions;

    private int bitrate = -1;
    private List<String> mimeTypes;

    @Override
    public boolean getDisableUi() {
        return disableUi;
    }

    @Override
    public boolean isRenderCompanions() {
        return isRenderCompanions;
    }
    @Override
    public void setBitrateKbps(int bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    public void setMimeTypes(List<String> mimeTypes) {
        this.mimeTypes = mimeTypes;
    }
}
