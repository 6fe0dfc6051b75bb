/*
 * Binds telecast rows to RecyclerView items that show an image, title, channel, broadcast date,
 * view count and an on-air marker. The adapter starts with no cursor. Binding happens in the
 * cursor overload of onBindViewHolder, which unwraps the row into a TelecastItemCursor to use its
 * typed getters. Kids mode is read once in the constructor, and when it is set every image load
 * gets a mask transformation. The channel, image, date and on-air views are optional, and each is
 * skipped when the item layout lacks it.
 */
package ru.cn.tw.telecasts;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.sql.Date;
import java.util.Calendar;

import ru.cn.api.provider.cursor.TelecastItemCursor;
import ru.cn.utils.KidsObject;
import ru.cn.utils.MaskTransformation;
import ru.cn.utils.Utils;
import ru.cn.view.CursorRecyclerViewAdapter;

public class CollectionTelecastAdapter extends CursorRecyclerViewAdapter<CollectionTelecastAdapter.RelatedViewHolder> {
    /**
     * Fixed at construction, so an existing adapter does not see a later change of kids mode.
     */
    private boolean kidsMode = false;
    private Context context;
    private int layout;

    public CollectionTelecastAdapter(Context context, int layout) {
        super(null);
        this.context = context;
        this.layout = layout;

        if (KidsObject.isKidsMode(context)) kidsMode = true;
    }

    /**
     * Returns whole seconds since a start time given in epoch seconds, clamped to 0 for starts in
     * the future. With now at 1000 s, a time of 940 gives 60 and a time of 1100 gives 0.
     */
    private int calculateElapsed(final long time) {
        long timeElapsed = (System.currentTimeMillis() / 1000) - time;
        if(timeElapsed < 0) {
            timeElapsed = 0;
        }

        return (int) timeElapsed;
    }

    @Override
    public void onBindViewHolder(RelatedViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(RelatedViewHolder holder, Cursor cursor) {
        // The cursor must be a CursorWrapper around a TelecastItemCursor; otherwise the casts
        // throw ClassCastException.
        TelecastItemCursor teleCursor = (TelecastItemCursor) ((CursorWrapper) cursor).getWrappedCursor();

        String image = teleCursor.getImage();
        String channelTitle = teleCursor.getChannelTitle();
        long time = teleCursor.getTime();
        long duration = teleCursor.getDuration();
        int viewCount = teleCursor.getViewsCount();

        if (holder.telecastChannelTitle != null)
            holder.telecastChannelTitle.setText(channelTitle);
        holder.telecastTitle.setText(teleCursor.getTitle());

        if (holder.telecastImage != null) {
            // Cleared first so that a recycled holder never keeps the previous item's picture
            // while loading, or when this item has no image.
            holder.telecastImage.setImageDrawable(null);

            if (image != null && image.length() > 0) {
                if (kidsMode) {
                    Picasso.with(context).load(image).transform(new MaskTransformation(context, 2131230871)).fit().into(holder.telecastImage);
                } else {
                    Picasso.with(context).load(image).fit().into(holder.telecastImage);
                }
            }
        }

        // Unlike the date and channel views, the view-count views are used without null checks, so
        // the item layout must provide them.
        if (viewCount > 0) {
            String views = String.valueOf(viewCount);
            holder.telecastViewsCount.setVisibility(View.VISIBLE);
            holder.telecastViewsCountText.setText(views);
        } else {
            holder.telecastViewsCount.setVisibility(View.GONE);
        }

        if (holder.telecastDate != null) {
            // time is in seconds and Date takes milliseconds, hence the factor 1000.
            Calendar recordDate = Utils.getCalendar(new Date(time * 1000));
            holder.telecastDate.setText(Utils.format(recordDate, "dd MMMM, HH:mm"));
        }

        // An item counts as on air while less than its duration has passed since its start. With
        // start 940, now 1000 and duration 120, elapsed is 60, which is below 120, so the marker
        // shows. A future start gives 0, which also shows the marker whenever the duration is
        // positive.
        int elapsed = calculateElapsed(time);

        if (holder.airTelecastText != null) {
            if (elapsed < duration) {
                holder.airTelecastText.setVisibility(View.VISIBLE);
            } else {
                holder.airTelecastText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RelatedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the item the parent's layout
        // params, and RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        RelatedViewHolder vh = new RelatedViewHolder(view);
        return vh;
    }

    /**
     * Looks up every child view once per holder; a view that the layout lacks stays null.
     */
    class RelatedViewHolder extends RecyclerView.ViewHolder {
        public View relatedTelecastWrapper;
        public ImageView telecastImage;
        public TextView airTelecastText;
        public View telecastViewsCount;
        public TextView telecastViewsCountText;
        public TextView telecastTitle;
        public TextView telecastChannelTitle;
        public TextView telecastDate;

        public RelatedViewHolder(View itemView) {
            super(itemView);
            relatedTelecastWrapper = itemView.findViewById(2131296672);
            telecastImage = (ImageView) itemView.findViewById(2131296484);
            airTelecastText = (TextView) itemView.findViewById(2131296293);
            telecastViewsCount = itemView.findViewById(2131296724);
            telecastViewsCountText = (TextView) itemView.findViewById(2131296725);
            telecastTitle = (TextView) itemView.findViewById(2131296706);
            telecastChannelTitle = (TextView) itemView.findViewById(2131296351);
            telecastDate = (TextView) itemView.findViewById(2131296395);
        }
    }
}
