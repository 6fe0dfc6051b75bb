/*
 * Binds ScheduleItemCursor rows to schedule list items, styling each by whether the telecast has a
 * recording, whether it is on air, and whether kids mode is on. The constructor reads three theme
 * colours and picks the item layout by device type. newView inflates that layout and stores its
 * children in a ViewHolder tag, which bindView reads. Because views are recycled, bindView resets
 * colours, typefaces, visibility and icons on each pass.
 */
package ru.cn.tw.schedule;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;

import ru.cn.api.provider.NotificationIdsStorage;
import ru.cn.api.provider.cursor.ScheduleItemCursor;
import ru.cn.tw.R;
import ru.cn.utils.KidsObject;
import ru.cn.utils.Utils;

public class ScheduleAdapter extends SimpleCursorAdapter {
    private ColorStateList textColor;
    private ColorStateList textColorOnAir;
    private ColorStateList textColorWithRecord;
    private int layout;
    /**
     * Empty mappings: the base class binds nothing, bindView does all of it.
     */
    private static String[] from = new String[]{};
    private static int[] to = new int[]{};
    /**
     * Both are read only on TV and stay false elsewhere, so kids styling and notification icons
     * appear only on TV.
     */
    private boolean isKidsMode = false;
    private boolean launcherIsInstall = false;

    public ScheduleAdapter(Context context, Cursor c, boolean isInstall) {
        // Layout 0 goes to the base class because newView inflates the layout chosen below.
        super(context, 0, c, from, to, 0);

        // Indices in getColorStateList follow this array's order; recycle releases the TypedArray
        // once read.
        TypedArray a = context.obtainStyledAttributes(new int[]{
                R.attr.textColor,
                R.attr.textColorOnAir,
                R.attr.textColorWithRecord
        });

        textColor = a.getColorStateList(0);
        textColorOnAir = a.getColorStateList(1);
        textColorWithRecord = a.getColorStateList(2);
        a.recycle();

        if (Utils.isTV()) {
            layout = Utils.resolveResourse(context, R.attr.tv_schedule_item_list);
            isKidsMode = KidsObject.isKidsMode(context);
            launcherIsInstall = isInstall;
        } else {
            layout = R.layout.schedule_list_item;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // ScheduleFragment hands this adapter the cursor unwrapped from the loader's
        // CursorWrapper.
        ScheduleItemCursor cursor = (ScheduleItemCursor) c;
        // Both values are Unix seconds; getTime is multiplied by 1000 below for the Calendar.
        long time = cursor.getTime();
        long currentTime = System.currentTimeMillis() / 1000;

        if (!cursor.getHasRecord()) {
            if (isKidsMode) {
                holder.time.setVisibility(View.VISIBLE);
                holder.time.setBackgroundResource(R.drawable.kids_record_time_bg);
                holder.time.setTextColor(context.getResources().getColor(R.color.kids_red_background));
            } else {
                holder.time.setTextColor(textColor);
                holder.title.setTextColor(textColor);

                if (Utils.isTV()) {
                    // Recorded rows set the underline and plain rows clear it, so a recycled TV
                    // view loses a stale underline.
                    holder.title.setPaintFlags(holder.title.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }
            }
        } else {
            if (isKidsMode) {
                holder.time.setVisibility(View.VISIBLE);
                holder.time.setBackgroundResource(R.drawable.kids_record_time_bg_with_archive);
                holder.time.setTextColor(context.getResources().getColorStateList(R.color.black_text));
            } else {
                holder.time.setTextColor(textColorWithRecord);
                holder.title.setTextColor(textColorWithRecord);

                if (Utils.isTV()) {
                    holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
            }
        }

        // Runs after the recording branch and overrides its colours. In kids mode the time is
        // hidden here, and both recording branches make it visible again on reuse.
        if (cursor.getOnAir()) {
            holder.onAirIndicator.setVisibility(View.VISIBLE);
            if (isKidsMode) {
                holder.onAirIndicator.setBackgroundResource(R.drawable.kids_time_on_air_bg);
                holder.time.setVisibility(View.GONE);
            } else {
                holder.time.setTextColor(textColorOnAir);
                holder.title.setTextColor(textColorOnAir);

                holder.time.setTypeface(Typeface.DEFAULT_BOLD);
                holder.title.setTypeface(Typeface.DEFAULT_BOLD);
            }
        } else {

            // Resets the bold that only the non-kids on-air branch sets.
            if (!isKidsMode) {
                holder.time.setTypeface(Typeface.DEFAULT);
                holder.title.setTypeface(Typeface.DEFAULT);
            }

            holder.onAirIndicator.setVisibility(View.GONE);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time * 1000);

        String s = Utils.format(calendar, "HH:mm");
        SpannableString spannableString = new SpannableString(s);

        if (isKidsMode) {
            // For "18:45" these spans cover "1" (index 0 to 1) and ":45" (index 2 to 5).
            spannableString.setSpan(new TextAppearanceSpan(context, R.style.KidsTheme_KidsExtraBigText), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new TextAppearanceSpan(context, R.style.KidsTheme_KidsBigText), 2, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.time.setText(spannableString);
        holder.title.setText(cursor.getTitle());

        // Layouts without the indicator view skip this block.
        boolean notificationEnabled = !isKidsMode && launcherIsInstall;
        if (holder.notificationIndicator != null) {
            // Only telecasts starting after now get an icon. Net result below: a stored
            // notification id gives the selected icon whatever the activation state, otherwise the
            // not-active icon.
            if (time > currentTime && notificationEnabled) {

                if (holder.rootView.isActivated()) {
                    if (NotificationIdsStorage.isNotificationIdExist(context, cursor.getTelecastId())) {
                        holder.notificationIndicator.setImageResource(R.drawable.notification_icon_selected);
                    } else {
                        holder.notificationIndicator.setImageResource(R.drawable.notification_icon_selected_not_active);
                    }


                } else {
                    holder.notificationIndicator.setImageResource(R.drawable.notification_icon_selected_not_active);
                }

                if (NotificationIdsStorage.isNotificationIdExist(context, cursor.getTelecastId())) {
                    holder.notificationIndicator.setImageResource(R.drawable.notification_icon_selected);
                }

                holder.notificationIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.notificationIndicator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(layout, null, false);

        ViewHolder holder = new ViewHolder();
        
        holder.rootView = view.findViewById(R.id.root_view);
        holder.time = (TextView) view.findViewById(R.id.time);
        // Looked up by the title id from the design support library's resources.
        holder.title = (TextView) view.findViewById(android.support.design.R.id.title);
        holder.onAirIndicator = view.findViewById(R.id.on_air_indicator);
        // Null when the layout has no indicator; bindView checks for that.
        holder.notificationIndicator = (ImageView) view.findViewById(R.id.notification_indicator);

        view.setTag(holder);
        return view;
    }

    private static class ViewHolder {
        public TextView time;
        public TextView title;
        public View onAirIndicator;
        public ImageView notificationIndicator;
        public View rootView;
    }
}
