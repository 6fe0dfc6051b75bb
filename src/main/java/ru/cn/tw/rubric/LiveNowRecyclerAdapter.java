/*
 * Binds current-telecast rows to a RecyclerView from a cursor, showing channel, title, image,
 * HH:mm start and end times, and a progress bar for how much of the telecast has passed. Positions
 * whose entry in loadedItems is "LOADING" get a spinner row instead, so setLoadedItems must be
 * called before the list asks for ids or view types. When a row's progress is full and the list
 * isn't scrolling, ReloadListener.needReload tells the owner to fetch fresh telecasts.
 */
package ru.cn.tw.rubric;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.cn.api.provider.cursor.TelecastItemCursor;
import ru.cn.tw.R;
import ru.cn.utils.Utils;
import ru.cn.view.CursorRecyclerViewAdapter;

public class LiveNowRecyclerAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * One formatter is reused for every row; its calendar is replaced before each bind.
     */
    private SimpleDateFormat sdf;
    private boolean isScrolling;

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private ReloadListener reloadListener;
    private List<String> loadedItems;

    public LiveNowRecyclerAdapter(Context context, int layout) {
        super(null);
        this.context = context;
        sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    @Override
    public long getItemId(int position) {
        // Placeholder rows get the fixed id 1, other rows the cursor's id.
        if (loadedItems.size() > position && loadedItems.get(position).equals("LOADING")) {
            return 1;
        } else {
            return super.getItemId(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return loadedItems.size() > position && loadedItems.get(position).equals("LOADING") ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof LiveNowItemViewHolder) {
            LiveNowItemViewHolder liveNowItemViewHolder = (LiveNowItemViewHolder) holder;
            // The cursor handed in is a CursorWrapper around a TelecastItemCursor; any other
            // cursor type fails this cast.
            TelecastItemCursor item = (TelecastItemCursor) ((CursorWrapper) cursor).getWrappedCursor();
            String imageUrl = item.getImage();
            String channelTitle = item.getChannelTitle();
            String itemDescription = item.getDescription();
            // Title, channel, image and description views are optional in the layout and skipped
            // when absent; the time view and progress bar are used unchecked, so the layout must
            // provide them.
            if (liveNowItemViewHolder.liveTelecastChannelTitle != null) {
                liveNowItemViewHolder.liveTelecastChannelTitle.setText(channelTitle);
            }
            if (liveNowItemViewHolder.liveTelecastTitle != null) {
                liveNowItemViewHolder.liveTelecastTitle.setText(item.getTitle());
            }
            if (liveNowItemViewHolder.liveTelecastImage != null) {
                // Clearing the image first keeps a recycled row from showing the previous picture
                // while Picasso loads the new one.
                liveNowItemViewHolder.liveTelecastImage.setImageDrawable(null);
                Picasso.with(context).load(imageUrl).fit().placeholder(R.drawable.empty_tv_logo).into(liveNowItemViewHolder.liveTelecastImage);
            }

            long startTime = item.getTime();
            long duration = item.getDuration();

            // Times are in seconds and are scaled to milliseconds; a start of 72000 s with
            // duration 5400 s reads "20:00 - 21:30 | " when the calendar is in UTC.
            sdf.setCalendar(Utils.getCalendar());
            String startEndTime = sdf.format(new Date(startTime * 1000)) + " - " + sdf.format(new Date((startTime + duration) * 1000)) + " | ";
            liveNowItemViewHolder.liveTelecastStartEndTime.setText(startEndTime);

            if (liveNowItemViewHolder.liveTelecastDescription != null) {
                liveNowItemViewHolder.liveTelecastDescription.setText(itemDescription);
            }

            setProgress(liveNowItemViewHolder, startTime, duration);
        } else if (holder instanceof LiveNowLoadingViewHolder) {
            LiveNowLoadingViewHolder liveNowLoadingViewHolder = (LiveNowLoadingViewHolder) holder;
            liveNowLoadingViewHolder.liveTelecastItemProgress.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        if (viewType == VIEW_TYPE_ITEM) {
            view = LayoutInflater.from(context).inflate(R.layout.live_now_telecast_item, parent, false);
            viewHolder = new LiveNowItemViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            view = LayoutInflater.from(context).inflate(R.layout.live_now_telecast_item_loading, parent, false);
            viewHolder = new LiveNowLoadingViewHolder(view);
        }
        return viewHolder;
    }

    public void setLoadedItems(List<String> loadItems) {
        loadedItems = loadItems;
    }

    public void setProgress(LiveNowItemViewHolder holder, long startTime, long duration) {
        int progress = 0;

        // Elapsed seconds over duration, scaled to the bar's max: with max 100, 2700 s into a 3600
        // s telecast gives 75. Elapsed time is clamped to 0 before the start but not capped above,
        // and a zero or negative duration gives 0.
        if (duration > 0) {
            long now = System.currentTimeMillis() / 1000;
            long current = now - startTime;

            if (current < 0) current = 0;

            progress = (int) (holder.liveTelecastProgress.getMax() * current / duration);
        }

        holder.liveTelecastProgress.setProgress(progress);

        // A full bar means the telecast has ended; the reload is requested only when not
        // scrolling, and the owner decides when to act on it.
        if (progress >= holder.liveTelecastProgress.getMax()) {
            if (!isScrolling && reloadListener != null) {
                reloadListener.needReload();
            }
        }
    }

    public void setReloadListener(ReloadListener reloadListener) {
        this.reloadListener = reloadListener;
    }

    public void setScrolling(boolean scrolling) {
        isScrolling = scrolling;
    }

    public class LiveNowItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView liveTelecastImage;
        public TextView liveTelecastTitle;
        public TextView liveTelecastStartEndTime;
        public TextView liveTelecastChannelTitle;
        public TextView liveTelecastDescription;
        public ProgressBar liveTelecastProgress;

        public LiveNowItemViewHolder(View view) {
            super(view);
            liveTelecastImage = (ImageView) view.findViewById(R.id.live_telecast_image);
            liveTelecastProgress = (ProgressBar) view.findViewById(R.id.live_telecast_progress);
            liveTelecastTitle = (TextView) view.findViewById(R.id.live_telecast_title);
            liveTelecastStartEndTime = (TextView) view.findViewById(R.id.live_telecast_time);
            liveTelecastChannelTitle = (TextView) view.findViewById(R.id.live_telecast_channel_title);
            liveTelecastDescription = (TextView) view.findViewById(R.id.live_telecast_description);
        }
    }

    /**
     * Row for the "LOADING" placeholder; binding just sets its spinner indeterminate.
     */
    public class LiveNowLoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar liveTelecastItemProgress;

        public LiveNowLoadingViewHolder(View view) {
            super(view);
            liveTelecastItemProgress = (ProgressBar) view.findViewById(R.id.live_telecast_item_loader);
        }
    }

    public interface ReloadListener {
        void needReload();
    }

}
