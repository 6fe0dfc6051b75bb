/*
 * Tooltip view that shows a heading together with a telecast's image, title and start date and
 * time. Child views are bound in onFinishInflate, which the inflater calls after XML inflation and
 * the one-argument constructor calls itself. configure depends on that binding having run.
 */
package ru.cn.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.sql.Date;
import java.util.Calendar;

import ru.cn.api.tv.replies.Telecast;
import ru.cn.api.tv.replies.TelecastImage;
import ru.cn.utils.Utils;

public class MediaTooltipView extends FrameLayout {
    private View wrapper;
    private TextView wrapperTitle;
    private ImageView telecastImage;
    private TextView telecastTitle;
    private TextView telecastDateTime;

    public MediaTooltipView(Context context) {
        this(context, null);
        // A view built in code gets no onFinishInflate call from an inflater, so the method is
        // called here to bind the child views.
        onFinishInflate();
    }

    public MediaTooltipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaTooltipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.media_tooltip, this);
    }

    public void configure(String title, Telecast telecast) {
        // A null telecast leaves every view as it was, including the heading.
        if (telecast != null) {
            wrapperTitle.setText(title);

            TelecastImage image = telecast.getImage(TelecastImage.Profile.IMAGE);
            // A telecast without an IMAGE-profile image passes a null url, and Picasso then shows
            // the placeholder.
            String url = image != null ? image.location : null;

            Picasso.with(getContext()).load(url).placeholder(R.drawable.ic_tv_placeholder).fit().into(telecastImage);

            telecastTitle.setText(telecast.title);

            // The start is converted from seconds to milliseconds, so 60 becomes 60000, and is
            // then formatted as day, month and HH:mm.
            long start = telecast.date.toSeconds();
            Calendar calendar = Utils.getCalendar(new Date(start * 1000));
            telecastDateTime.setText(Utils.format(calendar, "dd MMMM, HH:mm"));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        wrapper = findViewById(R.id.wrapper);
        wrapper.setVisibility(VISIBLE);
        wrapperTitle = (TextView) findViewById(R.id.wrapper_title);
        telecastImage = (ImageView) findViewById(R.id.telecast_img);
        telecastTitle = (TextView) findViewById(R.id.telecast_title);
        telecastDateTime = (TextView) findViewById(R.id.telecast_datetime);
    }
}
