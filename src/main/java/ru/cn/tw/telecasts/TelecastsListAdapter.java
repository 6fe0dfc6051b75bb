/*
 * Fills ListView rows from a TelecastItemCursor with a title, channel, broadcast date, an on-air
 * progress bar, a thumbnail and a view count. It passes SimpleCursorAdapter empty column mappings
 * and layout id 0, so all binding is done by hand in bindView. newView inflates the layout given
 * to the constructor and keeps its child views in a ViewHolder tag, which bindView reads back.
 */
package ru.cn.tw.telecasts;

import android.content.Context;
import android.database.Cursor;
import android.support.design.R;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.sql.Date;
import java.util.Calendar;

import ru.cn.api.provider.cursor.TelecastItemCursor;
import ru.cn.utils.Utils;

public class TelecastsListAdapter extends SimpleCursorAdapter {
    /**
     * Empty mappings, so the base class binds no columns by itself.
     */
    private static String[] from = new String[]{};
    private static int[] to = new int[]{};
    private int layout;

    private static class ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView channelTitle;
        public TextView dateTime;
        public TextView viewsCount;
        public ProgressBar airProgress;
    }

    /**
     * Seconds elapsed since a start time in epoch seconds, never negative.
     */
    private int calculateElapsed(final long time) {
        long timeElapsed = (System.currentTimeMillis() / 1000) - time;
        if(timeElapsed < 0) {
            timeElapsed = 0;
        }

        return (int) timeElapsed;
    }

    public TelecastsListAdapter(Context context, int layout) {
        super(context, 0, null, from, to, 0);
        this.layout = layout;
    }

    @Override
    public void bindView(View itemView, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) itemView.getTag();

        // Cast directly, so the adapter must be given the unwrapped TelecastItemCursor itself,
        // which TelecastsListFragment does in onLoadFinished.
        final TelecastItemCursor itemCursor = (TelecastItemCursor) cursor;

        final String title = itemCursor.getTitle();
        final String channelTitle = itemCursor.getChannelTitle();
        final int viewsCount = itemCursor.getViewsCount();
        final long time = itemCursor.getTime();
        final long duration = itemCursor.getDuration();

        holder.title.setText(title);

        if(holder.channelTitle != null) {
            holder.channelTitle.setText(channelTitle);
        }

        if(holder.dateTime != null) {
            Calendar recordDate = Utils.getCalendar(new Date(time * 1000));
            holder.dateTime.setText(Utils.format(recordDate, "dd MMMM, HH:mm"));
        }

        final int elapsed = calculateElapsed(time);

        // While the item is airing, the bar spans the duration in seconds and shows the elapsed
        // seconds. A duration of 3600 and 900 elapsed gives a bar one quarter full.
        if(elapsed < duration) {
            holder.airProgress.setVisibility(View.VISIBLE);
            holder.airProgress.setMax((int) duration);
            holder.airProgress.setProgress(elapsed);
        } else  {
            holder.airProgress.setVisibility(View.GONE);
        }

        final String image = itemCursor.getImage();

        // The same drawable serves both as placeholder during the load and as the image shown when
        // the load fails.
        Picasso.with(mContext)
                .load(image)
                .fit()
                .centerCrop()
                .placeholder(2131230919)
                .error(2131230919)
                .into(holder.image);

        if (viewsCount > 0) {
            // A count of 42 is shown as "42 просм.", and a count of 0 hides the view.
            final String views = String.valueOf(viewsCount) + " просм.";
            holder.viewsCount.setVisibility(View.VISIBLE);
            holder.viewsCount.setText(views);
        } else {
            holder.viewsCount.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with no parent, the same way as in StoriesRubricAdapter.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layout, null, false);

        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.channelTitle = (TextView) view.findViewById(2131296350);
        holder.dateTime = (TextView) view.findViewById(2131296394);
        holder.viewsCount = (TextView) view.findViewById(2131296712);
        holder.airProgress = (ProgressBar) view.findViewById(2131296292);

        view.setTag(holder);

        return view;
    }
}
