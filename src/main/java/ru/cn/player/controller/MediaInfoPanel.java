/*
 * Panel that shows a channel's title and logo together with a telecast's start time, title and an
 * on-air marker. The three-argument constructor inflates the layout and binds the child views.
 * setChannel and setTelecast then fill those views independently of each other.
 */
package ru.cn.player.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Calendar;

import ru.cn.api.tv.replies.Telecast;
import ru.cn.utils.MaskTransformation;
import ru.cn.utils.Utils;

public class MediaInfoPanel extends FrameLayout {
    private TextView channelTitleView;
    private TextView telecastTitleView;
    private ImageView channelImageView;
    private View onAirIndicator;

    public MediaInfoPanel(Context context) {
        this(context, null);
    }

    public MediaInfoPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaInfoPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.media_info, this);

        channelTitleView = (TextView) findViewById(R.id.channelTitle);
        telecastTitleView = (TextView) findViewById(R.id.telecastTitle);
        channelImageView = (ImageView) findViewById(R.id.channelImage);
        onAirIndicator = findViewById(R.id.onAirIndicator);
    }

    @TargetApi(21)
    public MediaInfoPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setChannel(String title, String imageUrl) {
        channelTitleView.setText(title);

        // With a url, Picasso loads a fitted logo shaped by the theme's mask, with a grey
        // placeholder until it arrives. With no url, any pending request is cancelled first so
        // that it cannot overwrite the placeholder set next.
        if (imageUrl != null) {
            int maskId = Utils.resolveResourse(getContext(), R.attr.maskPlaceholder);
            Picasso
                    .with(getContext())
                    .load(imageUrl)
                    .fit()
                    .transform(new MaskTransformation(getContext(), maskId))
                    .placeholder(R.drawable.ch_ic_placeholder_gray)
                    .into(channelImageView);
        } else {
            Picasso.with(getContext()).cancelRequest(channelImageView);
            channelImageView.setImageResource(R.drawable.ch_ic_placeholder);
        }
    }

    public void setTelecast(Telecast telecast) {
        if (telecast != null) {
            Calendar start = telecast.date.toCalendar();
            // The start, formatted as day, month and HH:mm followed by a space, is placed before
            // the telecast title.
            String title = Utils.format(start, "dd MMMM, HH:mm ") + telecast.title;

            Calendar end = Utils.getCalendar();
            // Duration is in seconds: a start at 20:00 with a duration of 3600 gives an end at
            // 21:00.
            end.setTimeInMillis(start.getTimeInMillis() + telecast.duration * 1000L);

            long currentTimestamp = System.currentTimeMillis();
            // Both bounds are exclusive, so the marker is off at the exact start and end instants.
            boolean onAir = currentTimestamp > start.getTimeInMillis() && currentTimestamp < end.getTimeInMillis();

            onAirIndicator.setVisibility(onAir ? VISIBLE : GONE);
            telecastTitleView.setText(title);
            telecastTitleView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the title's space in the layout, while GONE removes the marker
            // entirely.
            telecastTitleView.setVisibility(INVISIBLE);
            onAirIndicator.setVisibility(GONE);
        }
    }
}
