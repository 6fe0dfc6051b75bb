/*
 * Loads a VAST ad from the tag in the ad system's "vast_ad_tag" parameter. load resolves the tag's
 * macros and walks the wrapper chain through getVastResult on a background AsyncTask. Back on the
 * main thread, it reports loaded only if a video URI came out.
 */
package ru.cn.ad.video.adapters;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import ru.cn.ad.video.VAST.VASTUtils;
import ru.cn.api.money_miner.replies.AdSystem;

public class VastAdapter extends VastBaseAdapter {
    private final String vastTag;

    public VastAdapter(Context context, AdSystem adSystem, String placeId) {

        super(context, adSystem, placeId);
        vastTag = adSystem.getParamOrThrow("vast_ad_tag");
    }

    @Override
    public void load() {
        // Clears the last result and parser chain before the task starts, so onPostExecute sees
        // only this load's outcome and getVastResult starts from an empty chain.
        videoAdInfo = null;
        parsers = new ArrayList<>();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                getVastResult(context, VASTUtils.resolveVASTAdTagMacros(context, vastTag));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (listener != null) {
                    // Checks videoUri as well as videoAdInfo, because getVastResult can leave
                    // videoAdInfo set with no URI when no media file passes the filter.
                    if (videoAdInfo != null && videoAdInfo.videoUri != null)
                        listener.onAdLoaded();
                    else
                        listener.onError();
                }
            }
        }.execute();
    }
}
