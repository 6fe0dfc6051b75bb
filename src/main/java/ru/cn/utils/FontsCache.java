package ru.cn.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from the app's assets, once per name; fontName is the asset path.
 */
public class FontsCache {
    private static final Map<String, Typeface> fonts = new HashMap<>();

    public static synchronized Typeface getFont(Context context, String fontName) {
        Typeface typeface = fonts.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), fontName);
            fonts.put(fontName, typeface);
        }

        return typeface;
    }
}
