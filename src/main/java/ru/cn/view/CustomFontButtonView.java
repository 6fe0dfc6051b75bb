/*
 * A button whose typeface comes from the first attribute of the CustomFontTextView styleable, read
 * as a font name and loaded through FontsCache. With no name the default typeface stays, and any
 * failure is printed and ignored.
 */
package ru.cn.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import ru.cn.tw.R;
import ru.cn.utils.FontsCache;

public class CustomFontButtonView extends AppCompatButton {

    public CustomFontButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView, defStyle, 0);

        try {
            final String fontName = a.getString(0);

            if (fontName != null) {
                setTypeface(FontsCache.getFont(getContext(), fontName));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }
    }
}
