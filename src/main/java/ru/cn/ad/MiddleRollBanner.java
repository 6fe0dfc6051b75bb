/*
 * Shows ads in the middle of content playback at cue points spaced along the content's duration.
 * Once a ContentProgress is set, a Handler polls every 2 seconds. Each poll builds the cue points
 * if the duration and the stored ad place are known, then compares the playback position with the
 * cues. Near a cue it shows the adapter the AdLoader delivered and reports start and completion to
 * the Listener. The adapter is destroyed when the ad ends, and the wrapping TagsAwareFactory
 * filters ad systems by meta tags. Clearing the progress or calling destroy stops polling and
 * drops the cue points.
 */
package ru.cn.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.Pinkamena;

import java.util.ArrayList;
import java.util.List;

import ru.cn.ad.natives.adapters.NativeAdAdapter;
import ru.cn.ad.video.RenderingSettings;
import ru.cn.ad.video.adapters.VideoAdAdapter;
import ru.cn.api.money_miner.replies.AdPlace;
import ru.cn.statistics.TrackingApi;

public class MiddleRollBanner implements Handler.Callback {

    private final Handler handler;
    private final Context context;
    private final String placeId;
    private final AdLoader adLoader;
    private final TagsAwareFactory factory;
    private AdAdapter adapter;
    private ContentProgress contentProgress;
    private RenderingSettings settings;
    private NativeAdAdapter.Presenter nativePresenter;
    private Listener listener;
    private List<Integer> adCuePoints;
    private boolean isBannerVisible;

    public MiddleRollBanner(Context context, String placeId, AdAdapter.Factory factory) {
        this.context = context;
        this.placeId = placeId;
        // The Handler is built on the constructing thread's Looper and routes its messages back to
        // handleMessage.
        handler = new Handler(this);
        this.factory = new TagsAwareFactory(factory);
        adLoader = new AdLoader(context, placeId, this.factory);
        adLoader.setListener(new AdLoader.Listener() {
            @Override
            public void onError() {
            }

            @Override
            public void onLoaded(AdAdapter adapter) {
                // Only stores the delivered adapter; it is shown later from trackProgressChange.
                MiddleRollBanner.this.adapter = adapter;
            }
        });
    }

    private void populateCuePoints() {
        // Cue points are built once. Until the duration is positive and the place is stored, each
        // later poll tries again.
        if (adCuePoints == null) {
            int duration = contentProgress.getDuration();
            if (duration > 0) {
                AdPlace place = AdsManager.getStoredPlace(placeId);
                if (place != null) {
                    adCuePoints = new ArrayList<>();
                    // The spacing is at least 600 s. Example: requestDelay 300 and duration
                    // 1,800,000 ms give step 600,000 and cues at 600,000 and 1,200,000; the end of
                    // the content gets none.
                    int step = Math.max(place.requestDelay, 600) * 1000;
                    for (int i = step; i < duration; i += step) {
                        adCuePoints.add(i);
                    }
                }
            }
        }
    }

    private void show() {
        if (adapter != null) {
            adapter.setListener(new AdAdapter.Listener() {
                @Override
                public void onAdEnded() {
                    isBannerVisible = false;
                    // Releases the finished adapter and sets the field to null.
                    MiddleRollBanner.this.dismiss();
                    if (listener != null) {
                        listener.adCompleted();
                    }
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdStarted() {
                    isBannerVisible = true;
                    if (listener != null) {
                        listener.adStarted();
                    }
                }

                @Override
                public void onError() {
                }
            });

            // Video adapters get the rendering settings and native ones the presenter; other kinds
            // are shown as they are.
            if (adapter instanceof VideoAdAdapter) {
                ((VideoAdAdapter) adapter).setRenderingSettings(settings);
            } else if (adapter instanceof NativeAdAdapter) {
                ((NativeAdAdapter) adapter).setPresenter(nativePresenter);
            }

            adapter.show();
        }
    }

    private void trackProgressChange() {
        // Cues are not checked at all while an ad is on screen.
        if (adCuePoints == null || adCuePoints.isEmpty() || isBannerVisible) {
            return;
        }

        int currentPosition = contentProgress.getCurrentPosition();
        Integer nearestPoint = null;
        int delta = Integer.MAX_VALUE;
        // Takes the first cue, in ascending order, that lies less than 10 s ahead or less than 4 s
        // behind the position. When one is found, delta keeps that cue's distance.
        for (Integer cuePoint : adCuePoints) {
            delta = cuePoint - currentPosition;
            if (delta < 10000 && delta > -4000) {
                nearestPoint = cuePoint;
                break;
            }
        }

        if (nearestPoint != null) {
            // More than 1 s ahead: waits for a later poll.
            if (delta > 1000) {
                if (adapter == null) {
                    Pinkamena.DianePie();
                }

                return;
            } else if (delta > -4000) {
                TrackingApi.Helper.advEvent(context, "9", placeId, null, null);
                // nearestPoint is an Integer, so this removes the value rather than an index. The
                // cue is removed even if no adapter is ready, in which case show does nothing.
                adCuePoints.remove(nearestPoint);
                show();
            }
        }
    }

    public void destroy() {
        // Passing null removes every pending poll message. Clearing the cues makes the next
        // setContentProgress rebuild them.
        handler.removeCallbacksAndMessages(null);
        adCuePoints = null;
        dismiss();
    }

    public void dismiss() {
        if (adapter != null) {
            adapter.setListener(null);
            adapter.destroy();
            adapter = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                if (adCuePoints == null) {
                    populateCuePoints();
                }

                trackProgressChange();
                // Each poll schedules the next, so polling continues until destroy removes the
                // pending message.
                handler.sendEmptyMessageDelayed(1, 2000);
                return true;
            }

            default: {
                return false;
            }
        }
    }

    public void setContentProgress(ContentProgress progress) {
        contentProgress = progress;
        if (contentProgress == null) {
            destroy();
        } else {
            populateCuePoints();
            // Keeps a repeated setContentProgress from starting a second polling chain.
            if (!handler.hasMessages(1)) {
                handler.sendEmptyMessageDelayed(1, 2000);
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMetaTags(List<Long> tags) {
        // The tags apply only to adapters the factory creates after this call.
        factory.setTags(tags);
    }

    public void setNativePresenter(NativeAdAdapter.Presenter presenter) {
        this.nativePresenter = presenter;
    }

    public interface Listener {
        void adCompleted();

        void adStarted();
    }
}
