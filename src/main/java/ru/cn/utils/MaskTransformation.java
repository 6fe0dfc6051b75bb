package ru.cn.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that keeps the image only where the mask drawable is opaque, as
 * Utils.maskedDrawable does for resources.
 */
public class MaskTransformation implements Transformation {
    private final Context context;
    private final int maskResId;

    public MaskTransformation(Context context, int maskResId) {
        this.context = context.getApplicationContext();
        this.maskResId = maskResId;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        return Utils.maskedBitmap(context, source, maskResId);
    }

    @Override
    public String key() {
        return "mask:" + maskResId;
    }
}
