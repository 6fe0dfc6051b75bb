/*
 * Loads a WapStart video ad. On a background task, loadSync tries to get the client IP, then POSTs
 * a JSON request for siteId. On a 200 reply it builds a synthetic VastParser from the first seat
 * of the response. That parser holds the impression URI, the VAST link and any click tracking URL.
 * It goes to the front of parsers, and the VAST link is then resolved through getVastResult. The
 * main-thread step then reports loaded only if a video URI came out.
 */
package ru.cn.ad.video.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import ru.cn.ad.video.VAST.VastParser;
import ru.cn.ad.video.Wapstart.WapStartRequest;
import ru.cn.ad.video.Wapstart.WapStartResponse;
import ru.cn.ad.video.util.AdvertisementException;
import ru.cn.api.ServiceLocator;
import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.api.registry.replies.WhereAmI;
import ru.cn.statistics.TrackingApi;
import ru.cn.utils.Logger;
import ru.cn.utils.http.HttpClient;

public class WapStartAdapter extends VastBaseAdapter {
    private final int siteId;

    public WapStartAdapter(Context context, AdSystem adSystem, String placeId) {
        super(context, adSystem, placeId);

        String tmp = adSystem.getParamOrThrow("site_id");
        try {
            // site_id must parse as an int; otherwise construction fails with
            // IllegalArgumentException carrying the parse error.
            siteId = Integer.parseInt(tmp);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Incorrect or missing param 'site_id'", e);
        }
    }

    private void loadSync(Context context) {
        String ip = null;

        // Any failure to get the location is ignored; the request is sent with a null IP.
        try {
            WhereAmI where = ServiceLocator.getWhereAmI(context);
            if (where.ipAddress != null) {
                ip = where.ipAddress;
            }
        } catch (Exception ignored) {
        }

        WapStartRequest requestData = new WapStartRequest(context, siteId, ip);
        String json = requestData.toJson();

        HttpClient client = new HttpClient.Builder()
                .setConnectionTimeoutMillis(3000)
                .setSocketTimeoutMillis(5000)
                .build();

        client.setUserAgent(defaultUserAgent);

        try {
            client.addHeader("Content-Type", "application/json");
            client.sendRequest(requestData.getRequestUrl(), HttpClient.Method.POST, json);

            int responseCode = client.getStatusCode();

            // Any non-200 reply means no ad: nothing is tracked, and videoAdInfo stays null, so
            // load reports an error.
            if (responseCode != 200) {
                client.close();
                Log.d(LOG_TAG, "WapStart no adv");
                return;
            }
            Log.d(LOG_TAG, "WapStart adv found");
            WapStartResponse response = WapStartResponse.fromJson(client.getContent());

            VastParser vastParser = new VastParser(null, null);
            // Only the first seat is used. An empty seat list throws, which the generic catch
            // below reports.
            vastParser.setImpressionUri(response.seat.get(0).videoTrackUri);
            vastParser.setVastAdTagUri(response.seat.get(0).video.vastLink);

            String clickTrackingUri = response.seat.get(0).clickTrackingUri;
            if (clickTrackingUri != null) {
                vastParser.addClickTrackUrl(clickTrackingUri);
            }

            // The synthetic parser sits at the end of the chain that getVastResult builds. It
            // counts toward the wrapper depth limit and makes timeouts trackable.
            parsers.add(0, vastParser);
            getVastResult(context, vastParser.getVastAdTagUri());

        } catch (IOException e) {
            Log.d(LOG_TAG, "Network error", e);
        } catch (Exception e) {
            String info = "place_id=" + placeId + ";network_id=" + adSystem.id;
            TrackingApi.Helper.error(context, TrackingApi.ErrorCode.ADV_ERROR_LOAD_BANNER, "WapStartError", 0, info);
            Logger.logException(new AdvertisementException("WapStart", e));
            e.printStackTrace();
        }
    }

    @Override
    public void load() {
        videoAdInfo = null;
        // A fresh chain for each load, since loadSync and getVastResult both add to it.
        parsers = new ArrayList<VastParser>();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                loadSync(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (listener != null) {
                    if (videoAdInfo != null && videoAdInfo.videoUri != null)
                        listener.onAdLoaded();
                    else
                        listener.onError();
                }
            }
        }.execute();
    }
}
