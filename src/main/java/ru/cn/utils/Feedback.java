/*
 * Builds an email Intent for contacting support, with a subject and body that carry app, device
 * and network diagnostics. generateIntent calls generateTitle and generateBody. Both embed the
 * same Utils.getUUID value, so a report can be matched to its body from the subject alone.
 * generateBody looks up network data through ServiceLocator first, then appends fixed "Key:value"
 * lines in a set order.
 */
package ru.cn.utils;

import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.cn.api.ServiceLocator;
import ru.cn.api.registry.replies.Territory;
import ru.cn.api.registry.replies.WhereAmI;
import ru.cn.statistics.TrackingApi;

public class Feedback {

    private static String generateBody(Context context) {
        WhereAmI whereAmI = null;
        // A failed lookup only logs and leaves whereAmI null, so the IP, Provider and Territory
        // lines are left out entirely rather than marked unknown.
        try {
            whereAmI = ServiceLocator.getWhereAmI(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String body = context.getString(R.string.tv_provides) + "\n";
        body += "PeersTv version:" + Utils.getAppVersionName(context) + "\n";
        body += "Android version:" + Utils.getOSVersion() + "\n";
        body += "Device:" + Utils.getDeviceString() + " " + Utils.getDeviceTypeString(context) + "\n";

        if (whereAmI != null) {
            // Each missing field falls back to the localized unknown string. An exception partway
            // through keeps the lines already appended and skips the rest of this block.
            try {
                if (whereAmI.ipAddress != null)
                    body += "IP:" + whereAmI.ipAddress + "\n";
                else
                    body += "IP:" + context.getString(R.string.unknown) + "\n";

                if (whereAmI.contractor != null)
                    body += "Provider:" + whereAmI.contractor.name + "\n";
                else
                    body += "Provider:" + context.getString(R.string.unknown) + "\n";

                Territory territory = whereAmI.getTerritory();
                if (territory != null)
                    body += "Territory:" + territory.title + " territory_id:" + territory.territoryId + "\n";
                else
                    body += "Territory:" + context.getString(R.string.unknown) + "\n";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // The pattern yields year.month.day_hour:minute:second in the device's default zone and
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss", Locale.getDefault());
        body += "Date:" + sdf.format(now) + "\n";
        // Short standard-time name, used even while daylight saving is in effect.
        body += "TimeZone:" + tz.getDisplayName(false, TimeZone.SHORT) + "\n";
        body += "Uid:" + Utils.getUUID(context) + "\n";
        body += "Duid:" + TrackingApi.getDuid(context) + "\n\n\n";

        return body;
    }

    public static Intent generateIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The rfc822 type steers the share chooser toward mail apps. EXTRA_EMAIL must be a String
        // array; here it holds only the support address.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {context.getString(R.string.support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, generateTitle(context));
        intent.putExtra(Intent.EXTRA_TEXT, generateBody(context));

        return intent;
    }

    private static String generateTitle(Context context) {
        return "[" + Utils.getUUID(context) + "] " + context.getString(R.string.app_feedback);
    }
}
