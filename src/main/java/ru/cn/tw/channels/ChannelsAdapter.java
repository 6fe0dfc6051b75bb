/*
 * Binds rows of a channel cursor to list items. newView inflates the row layout and caches its
 * child views, plus a per-row CurrentTelecastLoader, in a ViewHolder stored as the view's tag.
 * bindView then reads each channel's fields and sets the indicators, title, number and logo. The
 * logo is loaded with Picasso under the same mask that shapes the placeholder built in the
 * constructor. The current-telecast line and its progress bar are filled asynchronously through
 * the row loader's telecastTitle callback.
 */
package ru.cn.tw.channels;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.design.R;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.tw.FavouriteStar;
import ru.cn.utils.MaskTransformation;
import ru.cn.utils.Utils;

public final class ChannelsAdapter extends SimpleCursorAdapter {

    private final Drawable maskedPreloader;
    private final int maskResId;
    private int layout;

    public ChannelsAdapter(Context context) {
        // No cursor and empty column mappings go to the superclass, because the rows are built by
        // the overrides below. Flag 2 is CursorAdapter's FLAG_REGISTER_CONTENT_OBSERVER, and the
        // cursor arrives later through changeCursor.
        super(context, 0, null, new String[]{}, new int[]{}, 2);

        // TV devices take the row layout from Utils.resolveResourse, while other devices use a
        // fixed layout id; newView inflates whichever is stored here.
        if (Utils.isTV())
            layout = Utils.resolveResourse(context, 2130968694);
        else
            layout = 2131493005;

        maskResId = Utils.resolveResourse(context, 2130968848);

        // The placeholder is masked once here and reused by every row while its logo loads.
        maskedPreloader = Utils.maskedDrawable(context, 2131230869, maskResId);
    }

    /**
     * Holds one row's views, looked up once in newView so bindView avoids findViewById. The fields
     * number, favouriteIndicator and accessIndicator are null when the inflated layout lacks those
     * ids, and bindView checks them before use.
     */
    private static class ViewHolder {
        public ImageView image;
        public TextView title;
        public View archiveIndicator;
        public TextView number;
        public FavouriteStar favouriteIndicator;
        public TextView currentTelecast;
        public View currentTelecastProgressWrapper;
        public View currentTelecastProgressIndicator;
        /**
         * Each row owns one loader, and because rows are recycled, bindView either points it at
         * the newly bound channel or resets it.
         */
        public CurrentTelecastLoader telecastLoader;
        public View accessIndicator;
    }

    /**
     * Sizes the progress indicator as a share of the wrapper's measured width, comparing timeStart
     * in seconds with the current time in seconds. Example: a telecast started 600 s ago with a
     * duration of 3600 gives 100*600/3600 = 16 percent, so a 300 px wrapper gets a 48 px
     * indicator. A duration of 0 gives a width of 0.
     */
    private void setProgress(ViewHolder holder, long timeStart, long duration) {
        int percentage = 0;
        if (duration > 0) {
            percentage = (int) (100 * (System.currentTimeMillis() / 1000 - timeStart) / duration);
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.currentTelecastProgressIndicator.getLayoutParams();
        params.width = holder.currentTelecastProgressWrapper.getMeasuredWidth() * percentage / 100;
        holder.currentTelecastProgressIndicator.setLayoutParams(params);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ChannelCursor channelCursor = (ChannelCursor) cursor;
        ViewHolder holder = (ViewHolder) view.getTag();

        int favourite = channelCursor.getFavourite();
        int number = channelCursor.getNumber();
        String title = channelCursor.getTitle();
        int recordable = channelCursor.getRecordable();
        int hasSchedule = channelCursor.getHasSchedule();
        long cnId = channelCursor.getCnId();
        int isDenied = channelCursor.getIsDenied();
        int isIntersection = channelCursor.getIsIntersections();
        String image = channelCursor.getImage();

        // The archive marker shows only when recordable is 1.
        if (recordable == 1)
            holder.archiveIndicator.setVisibility(View.VISIBLE);
        else
            holder.archiveIndicator.setVisibility(View.GONE);

        if (holder.accessIndicator != null) {
            if (isDenied == 1)
                holder.accessIndicator.setVisibility(View.VISIBLE);
            else
                holder.accessIndicator.setVisibility(View.GONE);
        }


        // The star is hidden for denied channels and for intersection channels. Otherwise it is
        // shown and given the channel id and whether favourite is 1.
        if (holder.favouriteIndicator != null) {
            if (isDenied == 1)
                holder.favouriteIndicator.setVisibility(View.GONE);
            else if (isIntersection == 1)
                holder.favouriteIndicator.setVisibility(View.GONE);
            else {
                holder.favouriteIndicator.setVisibility(View.VISIBLE);
                holder.favouriteIndicator.favourite(cnId, favourite == 1);
            }
        }

        holder.title.setText(title);
        if (holder.number != null) {
            // Appends a dot to the number, so 5 becomes "5.".
            String numberStr = String.format("%1$s.", String.valueOf(number));
            holder.number.setText(numberStr);
        }

        // With a logo URL, the image is fit to the view and shows the masked placeholder while
        // loading. Without one, a fixed drawable is loaded under the same mask.
        if (image != null) {
            Picasso.with(context)
                    .load(image)
                    .fit()
                    .placeholder(maskedPreloader)
                    .transform(new MaskTransformation(context, maskResId))
                    .into(holder.image);
        } else {
            Picasso.with(context).load(2131230868).transform(new MaskTransformation(context, maskResId)).into(holder.image);
        }

        // Clears any progress left by the channel this recycled row showed before, ahead of the
        // loader reporting new values.
        setProgress(holder, 0, 0);

        // Only channels with a positive id and a schedule ask for a telecast. The others reset the
        // loader, so a pending result no longer reaches this row, and blank the text.
        if (cnId > 0 && hasSchedule == 1) {
            holder.telecastLoader.setChannelId(cnId);
        } else {
            holder.telecastLoader.reset();
            holder.currentTelecast.setText("");
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null, false);

        final ViewHolder holder = new ViewHolder();
        holder.number = (TextView) view.findViewById(R.id.channel_number);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.archiveIndicator = view.findViewById(R.id.archive_indicator);
        holder.favouriteIndicator = (FavouriteStar) view.findViewById(R.id.favourite_indicator);
        holder.accessIndicator = view.findViewById(R.id.denied_access_indicator);
        holder.currentTelecast = (TextView) view.findViewById(R.id.current_telecast);
        // The anonymous loader closes over this row's holder, so its results land in the same
        // row's title and progress views; a null title is shown as empty.
        holder.telecastLoader = new CurrentTelecastLoader(context) {
            @Override
            protected void telecastTitle(String telecastTitle, long start, long duration) {
                if (telecastTitle == null) telecastTitle = "";
                holder.currentTelecast.setText(telecastTitle);
                ChannelsAdapter.this.setProgress(holder, start, duration);
            }
        };
        holder.currentTelecastProgressWrapper = view.findViewById(R.id.current_telecast_progress_wrapper);
        holder.currentTelecastProgressIndicator = view.findViewById(R.id.current_telecast_progress_indicator);
        view.setTag(holder);
        return view;
    }
}
