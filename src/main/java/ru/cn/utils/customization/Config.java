package ru.cn.utils.customization;

import android.content.Context;

public final class Config {
    /**
     * The registry's base URL (it ends in "/"). The launcher's api_url setting replaces it at
     * start (StartActivity); this default is only a placeholder host.
     */
    public static String API_URL = "http://api.registry.example/";

    private static NoRestriction restrictions = new NoRestriction();

    public static void setupRestrictions(Context context) {
        restrictions = new FirmwareCustomization(context);
    }

    public static NoRestriction restrictions() {
        return restrictions;
    }
}
