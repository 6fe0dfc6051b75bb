/*
 * Defines a background task that looks up a fixed ad place and takes the first network of type 2,
 * reading its banner_id parameter and reporting a tracking error when the parameter is absent. On
 * the main thread, a found id becomes the AdView's ad unit id and an AdRequest is built. The
 * device id is added as a test device when AdsManager supplies one.
 */
package ru.cn.ad;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.Pinkamena;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ru.cn.api.money_miner.replies.AdPlace;
import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.statistics.TrackingApi;

public class AdMobManager {
    private static String LOG_TAG = "AdMob";

    public static void loadBanner(final Context context, final AdView adView) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String id = null;
                AdPlace place = AdsManager.getPlace(context, "Vq0Ps6K9");
                if(place != null) {
                    // The loop breaks at the first type-2 network whether or not it has a
                    // banner_id, so later networks of that type are never checked.
                    for (AdSystem network : place.networks) {
                        if(network.type == 2) {
                            id = network.getParam("banner_id");
                            if(id == null) {
                                String param = "network_id=" + network.id;
                                param += ";place_id=" + place.placeId;
                                TrackingApi.Helper.error(context, TrackingApi.ErrorCode.UNKNOWN_ERROR, "MoneyMinerErrorDomain", 102, param);
                            }
                            break;
                        }
                    }
                }
                return id;
            }

            @Override
            protected void onPostExecute(String id) {
                super.onPostExecute(id);

                // A null id, from a missing place, no matching network or a missing parameter,
                // leaves the AdView untouched.
                if (id != null) {
                    adView.setAdUnitId(id);

                    AdRequest.Builder builder = new AdRequest.Builder();

                    if(AdsManager.getDeviceId(context) != null) {
                        builder.addTestDevice(AdsManager.getDeviceId(context));
                    }

                    builder.build();

                    try {
                        AdView view = adView;
                        Pinkamena.DianePie();
                    }
                    catch (Exception e) {
                        Log.e(LOG_TAG, "Unable to load request", e);
                    }
                }
            }
        };
        Pinkamena.DianePie();
    }
}
