/*
 * Coordinates pre-roll and middle-roll ads around content on a SimplePlayer, with ads drawn into a
 * shared container view. resetPreRoll arms a pre-roll for a place and the next startPreRoll runs
 * it: it checks and consumes the place's opportunity in AdsManager, loads a PreRollBanner and, on
 * success, reconfigures the player and plays the ad until the Listener is told to resume content.
 * The middle-roll banner is created once in the constructor and shows or hides the container as
 * its ads start and end. Meta tags and content progress are forwarded to it.
 */
package ru.cn.ad;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.cn.ad.natives.adapters.NativeAdAdapter;
import ru.cn.ad.natives.presenters.NativeContextualPresenter;
import ru.cn.ad.natives.presenters.NativePrerollPresenter;
import ru.cn.player.SimplePlayer;
import ru.cn.statistics.TrackingApi;
import ru.cn.utils.Utils;

public class AdPlayController {
    public interface Listener {
        void onAdBreak();

        void onAdStart();

        void onResumeContent();
    }

    private final Context context;
    private PreRollBanner preRollBanner;
    private MiddleRollBanner middleRollBanner;
    private final ViewGroup adsContainer;
    private final SimplePlayer player;
    private boolean blockingBehaviour;
    private List<Long> metaTags;
    private boolean needsPreRoll;
    private NativeAdAdapter.Presenter prerollPresenter;
    private String preRollPlaceId;

    public AdPlayController(Context pContext, SimplePlayer pPlayer, final ViewGroup pAdsContainer) {
        context = pContext;
        player = pPlayer;
        adsContainer = pAdsContainer;
        prerollPresenter = new NativePrerollPresenter(context, adsContainer);

        // TV and non-TV devices use different middle-roll places and factories, and only non-TV
        // gets a native contextual presenter.
        final String middleRollPlaceId = Utils.isTV() ? "0sCyVJeb" : "PIbEnlAp";
        MiddleRollFactory middleRollFactory = new MiddleRollFactory(Utils.isTV());
        middleRollBanner = new MiddleRollBanner(context, middleRollPlaceId, middleRollFactory);

        if (!Utils.isTV()) {
            middleRollBanner.setNativePresenter(new NativeContextualPresenter(context, adsContainer));
        }

        middleRollBanner.setListener(new MiddleRollBanner.Listener() {
            @Override
            public void adCompleted() {
                adsContainer.setVisibility(View.GONE);
            }

            @Override
            public void adStarted() {
                adsContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    private void play() {
        // Throws when the pre-roll is missing or not ready. Before playing, the opportunity is
        // consumed again and the player's type, aspect ratio and crop are reset.
        if (preRollBanner != null && preRollBanner.isReady()) {
            AdsManager.consumeOpportunity(preRollBanner.getPlaceId());
            player.setPlayerType(-1);
            player.setAspectRatio(0f);
            player.setAutoCrop(100, 100);
            preRollBanner.play(player, adsContainer);
        } else {
            throw new IllegalArgumentException("Pre-roll ad is not ready");
        }
    }

    public boolean isReady() {
        return preRollBanner != null && preRollBanner.isReady();
    }

    public void resetPreRoll(String placeId) {
        preRollPlaceId = placeId;
        needsPreRoll = true;
    }

    public void setContentProgress(ContentProgress progress) {
        // Progress reaches the middle-roll when it is null, in blocking mode, or on non-TV
        // devices; on a TV in non-blocking mode updates are dropped.
        if ((progress == null || blockingBehaviour || !Utils.isTV()) && middleRollBanner != null) {
            middleRollBanner.setContentProgress(progress);
        }
    }

    public void setMetaTags(List<Long> pMetaTags) {
        Log.i("AdPlayController", "Set meta tags " + pMetaTags);
        // Null tags become an empty list, so the middle-roll always receives a list.
        metaTags = pMetaTags == null ? new ArrayList<Long>() : pMetaTags;
        middleRollBanner.setMetaTags(metaTags);
    }

    public void setMiddleRollPresentingMode(boolean pBlockingBehaviour) {
        blockingBehaviour = pBlockingBehaviour;
    }

    public void startPreRoll(final Listener listener) {
        // Each resetPreRoll allows one attempt: the flag is cleared before any check, so calling
        // startPreRoll again without a reset resumes content at once.
        if (!needsPreRoll) {
            listener.onResumeContent();
            return;
        }

        needsPreRoll = false;

        final String placeId = preRollPlaceId;

        Log.i("AdPlayController", "Check ad networks for place " + placeId);
        // Tears down any previous pre-roll and dismisses the middle-roll before the new attempt.
        stop();

        if (!AdsManager.hasOpportunity(placeId)) {
            listener.onResumeContent();
            return;
        }

        TrackingApi.Helper.advEvent(context, "9", placeId, null, null);

        PreRollFactory preRollFactory = new PreRollFactory(Utils.isTV());
        preRollBanner = new PreRollBanner(context, placeId, preRollFactory, metaTags);

        // The opportunity is consumed as soon as the banner is built, even if the banner then
        // turns out not ready and content resumes.
        AdsManager.consumeOpportunity(placeId);

        if (!preRollBanner.isReady()) {
            listener.onResumeContent();
            return;
        }

        preRollBanner.setNativePresenter(prerollPresenter);
        // A failed load or a completed ad resumes content, while a successful load signals the ad
        // break and starts playback.
        preRollBanner.setListener(new PreRollBanner.Listener() {
            @Override
            public void adCompleted() {
                listener.onResumeContent();
                AdsManager.consumeOpportunity(placeId);
            }

            @Override
            public void adLoadingFinished(boolean success) {
                if (success) {
                    listener.onAdBreak();
                    play();
                } else {
                    listener.onResumeContent();
                }
            }

            @Override
            public void adStarted() {
                listener.onAdStart();
            }
        });
        preRollBanner.load();
    }

    public void stop() {
        // The listener is removed before destroy, so callbacks from the old banner no longer reach
        // the previous Listener.
        if (preRollBanner != null) {
            preRollBanner.setListener(null);
            preRollBanner.destroy();
        }

        if (middleRollBanner != null) {
            middleRollBanner.dismiss();
        }
    }
}
