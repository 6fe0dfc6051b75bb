/*
 * Binds a search-result cursor whose rows come in three kinds: group headers, telecasts and
 * channels. getItemViewType moves the shared cursor to a position and picks the kind from the
 * columns the cursor has. newView and bindView both branch on that kind, so a row view inflated
 * for one kind always carries the matching holder in its tag. newView looks up the child views
 * once and keeps them in the holder, and bindView reads columns by name into them and loads images
 * with Picasso. The channel mask id and the masked placeholder are resolved once in the
 * constructor and shared by every channel row.
 */
package ru.cn.tw.search;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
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

import ru.cn.utils.MaskTransformation;
import ru.cn.utils.Utils;

public class SearchResultAdapter extends SimpleCursorAdapter {
	private int groupLayout;
	private int telecastLayout;
	private int channelsLayout;
	/**
	 * Resolved once and reused for the placeholder and for each channel row's MaskTransformation,
	 * so loaded images and the placeholder carry the same mask.
	 */
	private final int maskResId;
	private final Drawable maskedPreloader;

	public SearchResultAdapter(Context context, int telecastLayout, int channelsLayout, int groupLayout) {
		// No cursor yet and empty from/to arrays, because bindView does all column mapping itself;
		// flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER.
		super(context, telecastLayout, null, new String[]{}, new int[]{}, 2);

		this.groupLayout = groupLayout;
		this.telecastLayout = telecastLayout;
		this.channelsLayout = channelsLayout;

		maskResId = Utils.resolveResourse(context, 2130968848);
		maskedPreloader = Utils.maskedDrawable(context, 2131230869, maskResId);
	}

	/**
	 * startTime is in seconds since the epoch, like the "time" column; the result is whole seconds
	 * since then, clamped to 0 for a start in the future, e.g. start 1000 with now 1090 gives 90,
	 * start 1200 gives 0.
	 */
	private int calculateElapsed(long startTime) {
		long timeNow = System.currentTimeMillis() / 1000;

		long elapsed = timeNow - startTime;

		return (int) (elapsed < 0 ? 0 : elapsed);
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		int position = cursor.getPosition();

		// getItemViewType moves the cursor to the same position it is already at, so the column
		// reads below still see this row.
		if (getItemViewType(position) == 0) {
			GroupViewHolder holder = (GroupViewHolder) v.getTag();
			String title = cursor.getString(cursor.getColumnIndex("title"));

			holder.title.setText(title);
		} else if (getItemViewType(position) == 1) {
			TelecastViewHolder holder = (TelecastViewHolder) v.getTag();

			String title = cursor.getString(cursor.getColumnIndex("title"));
			String channelTitle = cursor.getString(cursor.getColumnIndex("channel_title"));
			// Seconds since the epoch: it is multiplied by 1000 for Date and compared against
			// seconds in calculateElapsed.
			long time = cursor.getLong(cursor.getColumnIndex("time"));
			long duration = cursor.getLong(cursor.getColumnIndex("duration"));

			holder.title.setText(title);

			// channelTitle and dateTime may be absent from the telecast layout, in which case
			// findViewById left them null and they are skipped.
			if (holder.channelTitle != null) {
				holder.channelTitle.setText(channelTitle);
			}

			if (holder.dateTime != null) {
				Date date = new Date(time * 1000);
				Calendar calendar = Utils.getCalendar(date);

				holder.dateTime.setText(Utils.format(calendar, "dd MMMM, HH:mm"));
			}

			int elapsed = calculateElapsed(time);

			// Shows the bar only while elapsed is below duration, e.g. a start 600 s ago with
			// duration 3600 gives max 3600 and progress 600; a future start gives elapsed 0, so it
			// also shows, at 0, whenever duration is above 0.
			if (elapsed < duration) {
				holder.airProgress.setVisibility(View.VISIBLE);
				holder.airProgress.setMax((int) duration);
				holder.airProgress.setProgress(elapsed);
			} else {
				holder.airProgress.setVisibility(View.GONE);
			}

			String image = cursor.getString(cursor.getColumnIndex("image"));
			// The same drawable serves as placeholder and as error image, so a failed or empty
			// load still fills the slot.
			Picasso.with(mContext).load(image).fit().centerCrop().placeholder(2131230919).error(2131230919).into(holder.image);

			// Only an exact 1 counts as denied; visibility is set in both branches because
			// recycled views keep the previous row's state.
			boolean isDenied = (cursor.getInt(cursor.getColumnIndex("is_denied")) == 1);

			if (isDenied) {
				holder.accessIndicator.setVisibility(View.VISIBLE);
			} else {
				holder.accessIndicator.setVisibility(View.GONE);
			}
		} else {
			ChannelViewHolder holder = (ChannelViewHolder) v.getTag();

			String title = cursor.getString(cursor.getColumnIndex("title"));
			holder.title.setText(title);

			String image = cursor.getString(cursor.getColumnIndex("image"));

			// Rows with no image URL get a fixed local drawable, run through the same mask so they
			// match the loaded logos.
			if (image != null) {
				Picasso.with(mContext).load(image).fit().centerCrop().transform(new MaskTransformation(context, maskResId)).placeholder(maskedPreloader).into(holder.image);
			} else {
				Picasso.with(context).load(2131230868).transform(new MaskTransformation(context, maskResId)).into(holder.image);
			}

			boolean isDenied = (cursor.getInt(cursor.getColumnIndex("is_denied")) == 1);
			if (isDenied) {
				holder.accessIndicator.setVisibility(View.VISIBLE);
			} else {
				holder.accessIndicator.setVisibility(View.GONE);
			}
		}
	}

	// 0 - group header, 1 - telecast, 2 - channel; decided by the columns of the row's cursor
	@Override
	public int getItemViewType(int position) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		// A row with a telecastId column counts as a telecast even if it also has cn_id; a row
		// with neither is a header.
		return cursor.getColumnIndex("telecastId") != -1 ? 1 : ((cursor.getColumnIndex("cn_id") != -1) ? 2 : 0);
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of kinds getItemViewType returns, so the list keeps a separate
		// recycle pool per kind and a view reaches bindView only with its own holder type.
		return 3;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;

		int position = cursor.getPosition();

		if (getItemViewType(position) == 0) {
			// Inflated without a parent; the list attaches the view itself.
			v = inflater.inflate(groupLayout, null, false);

			GroupViewHolder holder = new GroupViewHolder();

			holder.title = (TextView) v.findViewById(R.id.title);

			v.setTag(holder);
		} else if (getItemViewType(position) == 1) {
			v = inflater.inflate(telecastLayout, null, false);

			TelecastViewHolder holder = new TelecastViewHolder();

			holder.image = (ImageView) v.findViewById(R.id.image);
			holder.title = (TextView) v.findViewById(R.id.title);
			holder.channelTitle = (TextView) v.findViewById(2131296350);
			holder.dateTime = (TextView) v.findViewById(2131296394);
			holder.accessIndicator = v.findViewById(2131296256);
			holder.airProgress = (ProgressBar) v.findViewById(2131296292);

			v.setTag(holder);
		} else {
			v = inflater.inflate(channelsLayout, null, false);

			ChannelViewHolder holder = new ChannelViewHolder();

			holder.image = (ImageView) v.findViewById(R.id.image);
			holder.title = (TextView) v.findViewById(R.id.title);
			holder.accessIndicator = v.findViewById(2131296256);

			v.setTag(holder);
		}

		return v;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected; telecast and channel rows can.
		return getItemViewType(position) != 0;
	}

	/**
	 * Holders cache child views so bindView skips findViewById on every bind.
	 */
	private static class GroupViewHolder {
		public TextView title;
	}

	private static class TelecastViewHolder {
		public ImageView image;
		public TextView title;
		public TextView channelTitle;
		public TextView dateTime;
		public View accessIndicator;
		public ProgressBar airProgress;
	}

	private static class ChannelViewHolder {
		public ImageView image;
		public TextView title;
		public View accessIndicator;
	}
}
