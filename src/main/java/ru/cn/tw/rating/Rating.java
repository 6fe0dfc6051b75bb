/*
 * Decides when to ask the user to rate the app, keeping its counters in the private "rating"
 * preferences. saveStartCount bumps a launch counter that stops at 8. runRatingRequestIfNeeded
 * shows the prompt only when four things hold: "needRate" is unset or true, the package
 * com.android.vending is installed, the counter has reached 8, and at least deltaDayMillsec has
 * passed since "lastAsked". The dialog's buttons then either turn the prompt off for good or reset
 * the counter, so another 8 starts are needed before it can show again.
 */
package ru.cn.tw.rating;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import java.util.Calendar;

import ru.cn.tw.R;
import ru.cn.utils.Utils;

public class Rating {
    private SharedPreferences sharedPreferences;
    private long deltaDayMillsec;
    private Context context;

    /**
     * Asks PackageManager for com.android.vending; a NameNotFoundException means it is absent and
     * the method returns false.
     */
    private boolean isMarketInstalled() {
        PackageManager pm = context.getPackageManager();

        boolean app_installed = false;
        try {
            pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public Rating(Context context) {
        sharedPreferences = context.getSharedPreferences("rating", Context.MODE_PRIVATE);

        // deltaDayMillsec is the gap between now and the calendar from Utils.getCalendar moved
        // back one day; if that calendar holds the current moment, the gap is about 86,400,000 ms.
        Calendar calendar = Utils.getCalendar();
        calendar.add(Calendar.DAY_OF_WEEK, -1);

        deltaDayMillsec = System.currentTimeMillis() - calendar.getTimeInMillis();
        this.context=context;
    }

    public static void saveStartCount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("rating", Context.MODE_PRIVATE);

        int startCount = sharedPreferences.getInt("started_counter", 0);

        // Counting stops at 8, the threshold runRatingRequestIfNeeded checks, so the stored value
        // never grows past it.
        if (startCount < 8) {
            sharedPreferences.edit().putInt("started_counter", ++startCount).apply();
        }
    }

    private void showRecommendsPopup() {
        final CheckBox dontShowAgain = new CheckBox(context);
        dontShowAgain.setText(R.string.tv_dont_show_again);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tv_rating_enjoying_title);
        builder.setMessage(R.string.tv_rating_enjoying_text);
        builder.setCancelable(false);
        builder.setView(dontShowAgain);

        builder.setPositiveButton(R.string.tv_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting disables further prompts before opening the store page for this
                // package; NO_HISTORY keeps that page off the back stack.
                sharedPreferences.edit().putBoolean("needRate", false).apply();

                String appName = context.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                context.startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.tv_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining with the box ticked disables prompts; otherwise the launch counter
                // restarts from 0.
                if (dontShowAgain.isChecked()) {
                    sharedPreferences.edit().putBoolean("needRate", false).apply();
                }else{
                    sharedPreferences.edit().putInt("started_counter", 0).apply();
                }
            }
        });

        builder.show();
    }

    public void runRatingRequestIfNeeded() {
        if (sharedPreferences.getBoolean("needRate", true) && isMarketInstalled()) {

            int startCount = sharedPreferences.getInt("started_counter", 0);
            // A missing lastAsked reads as 0, so the first eligible call passes the time check.
            // lastAsked is written right after the dialog is shown, whatever the user later picks.
            long lastAsked = sharedPreferences.getLong("lastAsked", 0);

            long time = System.currentTimeMillis();

            if (startCount >= 8 && time - lastAsked >= deltaDayMillsec) {

                showRecommendsPopup();

                sharedPreferences.edit().putLong("lastAsked", time).apply();
            }
        }
    }
}
