/*
 * A text view that takes a font name from the first attribute of its styleable and loads that
 * typeface through FontsCache. A missing name keeps the default typeface, and errors are only
 * printed. The TypedArray is recycled in every case.
 */
package ru.cn.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import ru.cn.tw.R;
import ru.cn.utils.FontsCache;

public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
        // XML inflation calls this two-argument constructor, which passes a fixed style attribute
        // id as the default style.
        this(context, attrs, 2130968576);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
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
