/*
 * Loads and plays video ads from the Yandex video SDK inside the app's own ad framework. load()
 * asks the SDK for the partner's blocks info; the blocks listener picks the block named by the
 * "block_num" parameter and builds a video ad request for it; the video listener then picks one
 * media file and fills videoUri and clickUri before reporting onAdLoaded. show() plays that URI
 * through a VastPresenter, which calls back into this class as its listener and tracker. Playback
 * events are reported both to the SDK tracker created in load() and to TrackingApi, with fields
 * taken from the loaded ad and creative.
 */
package ru.cn.ad.video.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.Pinkamena;
import com.android.internal.util.Predicate;
import com.yandex.mobile.ads.video.BlocksInfoRequest;
import com.yandex.mobile.ads.video.RequestListener;
import com.yandex.mobile.ads.video.VideoAdError;
import com.yandex.mobile.ads.video.VideoAdRequest;
import com.yandex.mobile.ads.video.YandexVideoAds;
import com.yandex.mobile.ads.video.models.ad.Creative;
import com.yandex.mobile.ads.video.models.ad.MediaFile;
import com.yandex.mobile.ads.video.models.ad.VideoAd;
import com.yandex.mobile.ads.video.models.blocksinfo.Block;
import com.yandex.mobile.ads.video.models.blocksinfo.BlocksInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.cn.ad.video.VAST.MediaPredicate;
import ru.cn.ad.video.VAST.SkipOffset;
import ru.cn.ad.video.ui.VastPresenter;
import ru.cn.ad.video.util.AdvertisementException;
import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.statistics.TrackingApi;
import ru.cn.utils.Logger;

public class YandexVideoAdapter extends VideoAdAdapter implements VastPresenter.PresenterListener, VastPresenter.Tracker {
    private final String LOG_TAG = "YandexVASTWrapper";

    private VastPresenter presenter;
    private com.yandex.mobile.ads.video.tracking.Tracker mTracker;

    private Creative creative;
    private VideoAd adVideo;
    private String videoUri;
    private String clickUri;

    private final String partnerId;
    private final String targetRef;
    private final String pageRef;

    /**
     * The three parameters are read once here and reused by every request; getParamOrThrow is used
     * for these, while block_num is read later with getParam and may be null.
     */
    public YandexVideoAdapter(Context context, AdSystem adSystem, String placeId) {
        super(context, adSystem, placeId);

        partnerId = adSystem.getParamOrThrow("partner_id");
        pageRef = adSystem.getParamOrThrow("page_ref");
        targetRef = adSystem.getParamOrThrow("target_ref");
    }

    @Override
    public void adStarted() {
        if (listener != null) {
            listener.onAdStarted();
        }
    }

    @Override
    public void adCompleted() {
        if (listener != null) {
            listener.onAdEnded();
        }
    }

    @Override
    public void destroy() {
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }

    /**
     * Clears only the ad and creative; videoUri and clickUri keep earlier values until the next
     * successful response. The tracker is created here, so trackEvent and trackImpression need
     * load() to have run first.
     */
    @Override
    public void load() {
        adVideo = null;
        creative = null;

        mTracker = new com.yandex.mobile.ads.video.tracking.Tracker(context);

        BlocksInfoRequest blocksInfoRequest = new BlocksInfoRequest.Builder(context, partnerId, mBlocksInfoRequestListener).build();
        YandexVideoAds.loadBlocksInfo(blocksInfoRequest);
    }

    /**
     * The presenter is built lazily on the first call and reused afterwards, with a time-based
     * skip offset of 5.0 and the click URI set; destroy() nulls it, so the next show() builds a
     * fresh one.
     */
    @Override
    public void show() {
        VastPresenter vp = presenter;

        if (vp == null) {
            vp = new VastPresenter(getRenderingSettings(), videoUri, this, this);
            vp.setSkipOffset(new SkipOffset(SkipOffset.SkipType.SkipTypeTime, 5.0F));
            vp.setAdClickUri(clickUri);
            presenter = vp;
        }

        vp.play();
    }

    /**
     * The LinkedHashMap keeps the order ad_system, creative_id, banner_title; each key is left out
     * when its value is null, so before a successful load the map is empty.
     */
    private Map<String, String> getStatMessage() {
        Map<String, String> map = new LinkedHashMap<>();

        String adSystem = adVideo != null ? adVideo.getAdSystem() : null;

        if (adSystem != null) {
            map.put("ad_system", adSystem);
        }

        String creativeId = creative != null ? creative.getId() : null;

        if (creativeId != null) {
            map.put("creative_id", creativeId);
        }

        String adTitle = adVideo != null ? adVideo.getAdTitle() : null;

        if (adTitle != null) {
            map.put("banner_title", adTitle);
        }

        return map;
    }

    @Override
    public void trackClick(Context context) {
        TrackingApi.Helper.advEvent(context, "6", placeId, adSystem, getStatMessage());
    }

    /**
     * Builds a semicolon-separated message such as
     * "network_id=<id>;place_id=<place>;ad_url=<uri>", appending each optional field only when it
     * is known.
     */
    @Override
    public void trackError(Context context, int errorCode) {
        String message = "network_id=" + adSystem.id;
        message += ";place_id=" + placeId;

        if (videoUri != null) {
            message += ";ad_url=" + videoUri;
        }

        // This local shadows the adSystem field from here on; the field was already used for
        // network_id above.
        String adSystem = adVideo != null ? adVideo.getAdSystem() : null;

        if (adSystem != null) {
            message += ";ad_system=" + adSystem;
        }

        String creativeId = creative != null ? creative.getId() : null;

        if (creativeId != null) {
            message += ";creative_id=" + creativeId;
        }

        // 403: no suitable media file, report the available mime types
        if (errorCode == 403) {
            // Empty or null MIME types are skipped, so a list of "video/mp4", "", null gives
            // ";mime=video/mp4".
            List<MediaFile> mediaFiles = creative.getMediaFiles();
            List<String> mimes = new ArrayList<>();

            for (MediaFile file : mediaFiles) {
                String mime = file.getMimeType();

                if (mime != null && mime.length() > 0) {
                    mimes.add(mime);
                }
            }

            if (mimes.size() > 0) {
                message += ";mime=" + TextUtils.join(",", mimes);
            }
        }

        TrackingApi.Helper.error(context,
                TrackingApi.ErrorCode.ADV_ERROR_PLAY,
                "YandexAdError",
                errorCode,
                message);
    }

    @Override
    public void trackEvent(Context context, String event) {
        switch (event) {
            case "start":
                mTracker.trackCreativeEvent(creative, "start");
                break;

            case "firstQuartile":
                mTracker.trackCreativeEvent(creative, "firstQuartile");
                break;

            case "midpoint":
                mTracker.trackCreativeEvent(creative, "midpoint");
                break;

            case "thirdQuartile":
                mTracker.trackCreativeEvent(creative, "thirdQuartile");
                break;

            case "complete":
                mTracker.trackCreativeEvent(creative, "complete");
                break;
        }

        String eventName = null;

        switch (event) {
            case "start":
                eventName = "1";
                break;

            case "firstQuartile":
                eventName = "2";
                break;

            case "midpoint":
                eventName = "3";
                break;

            case "thirdQuartile":
                eventName = "4";
                break;

            case "complete":
                eventName = "5";
                break;

            case "skip":
                eventName = "7";
                break;
        }

        if (eventName != null) {
            TrackingApi.Helper.advEvent(context, eventName, placeId, adSystem, getStatMessage());
        }
    }

    @Override
    public void trackImpression(Context context) {
        mTracker.trackAdEvent(adVideo, "impression");
    }

    private void handleError(VideoAdError error) {
        // Only error code 1 is reported to TrackingApi and logged; every code, including 1, still
        // ends in listener.onError().
        switch (error.getCode()) {
            case 1:
                String message = "place_id=" + placeId;
                message += ";network_id=" + adSystem.id;

                TrackingApi.Helper.error(context,
                        TrackingApi.ErrorCode.ADV_ERROR_LOAD_BANNER,
                        "YandexAdError",
                        error.getCode(),
                        message);

                Logger.logException(new AdvertisementException("YandexAds: unable to retrieve ads " + error.getDescription()));
                break;
        }

        if (listener != null) {
            listener.onError();
        }
    }

    private void loadVideoBlock(BlocksInfo blocksInfo) {
        // If block_num is absent it is null, String.equals(null) is false for every block, and the
        // method ends in onError().
        final String blockNum = adSystem.getParam("block_num");

        Block adBlock = null;

        for (Block block : blocksInfo.getBlocks()) {
            if (block.getId().equals(blockNum)) {
                adBlock = block;
                break;
            }
        }

        if (adBlock == null) {
            if (listener != null) {
                listener.onError();
            }

            return;
        }

        // The request targets the matched block and asks for a 1280x720 player size.
        new VideoAdRequest.Builder(context, blocksInfo, mVideoAdRequestListener, targetRef, pageRef, adBlock.getId())
                .setPlayerSize(1280, 720)
                .build();
        Pinkamena.DianePie();
    }

    private RequestListener<List<VideoAd>> mVideoAdRequestListener = new RequestListener<List<VideoAd>>() {

        @Override
        public void onSuccess(List<VideoAd> videoAds) {
            // An empty list is treated as no fill; otherwise only the first ad and its first
            // creative are used.
            if (videoAds.size() == 0) {
                if (listener != null) {
                    listener.onError();
                }

                return;
            }

            adVideo = videoAds.get(0);
            creative = (Creative) adVideo.getCreatives().get(0);

            List<MediaFile> mediaFiles = creative.getMediaFiles();

            if (mediaFiles != null) {
                // Sorting a copy leaves the creative's own list in the SDK order.
                List<MediaFile> copy = new ArrayList<>(mediaFiles);
                // Files are ordered by position of their MIME type in DEFAULT_MIME_TYPES, then by
                // distance of height from optimalVideoDimension. With optimal 720 and heights
                // 1080, 720, 480 of one type, the order becomes 720 (0), 480 (240), 1080 (360).
                Collections.sort(copy, new YMAMediaComparator(MediaPredicate.DEFAULT_MIME_TYPES, optimalVideoDimension));

                MediaFile mediaFile = null;
                Predicate<MediaFile> predicate = new YMAMediaPredicate(MediaPredicate.DEFAULT_MIME_TYPES, maxVideoDimension);

                // The first sorted file that passes the predicate is the best allowed one; with a
                // max of 720 and only a 1080 file present, none passes and the 403 path runs.
                for (MediaFile file : copy) {
                    if (predicate.apply(file)) {
                        mediaFile = file;
                        break;
                    }
                }

                if (mediaFile == null) {
                    trackError(context, 403);

                    if (listener != null) {
                        listener.onError();
                    }

                    return;
                }

                videoUri = mediaFile.getUri();
                String uri = creative.getClickThroughUrl();
                if (uri != null && !uri.startsWith("http://") && !uri.startsWith("https://")) {
                    uri = "http://" + uri;
                }
                clickUri = uri;

                if (listener != null) {
                    listener.onAdLoaded();
                }

            } else {
                if (listener != null) {
                    listener.onError();
                }
            }
        }

        @Override
        public void onFailure(final VideoAdError error) {
            Log.d(LOG_TAG, "VideoAdRequestListener::onFailure: " + error.getDescription());
            handleError(error);
        }
    };

    /**
     * Both listeners are field initializers, so they exist before the constructor body and before
     * load() passes this one to the request builder.
     */
    private RequestListener<BlocksInfo> mBlocksInfoRequestListener = new RequestListener<BlocksInfo>() {

        @Override
        public void onSuccess(final BlocksInfo blocksInfo) {
            loadVideoBlock(blocksInfo);
        }

        @Override
        public void onFailure(final VideoAdError error) {
            Log.d(LOG_TAG, "BlocksInfoRequestListener::onFailure: " + error.getDescription());
            handleError(error);
        }
    };

    private static final class YMAMediaComparator implements Comparator<MediaFile> {

        private final List<String> mimeTypes;
        private final int optimalDimension;

        public YMAMediaComparator(List<String> mimeTypes, int optimalDimension) {
            this.mimeTypes = mimeTypes;
            this.optimalDimension = optimalDimension;
        }

        @Override
        public int compare(MediaFile m1, MediaFile m2) {
            // indexOf returns -1 for a type not in the list, which sorts such files ahead of known
            // types; the predicate later rejects them.
            int type1 = mimeTypes.indexOf(m1.getMimeType());
            int type2 = mimeTypes.indexOf(m2.getMimeType());

            // Equal heights give 0, and Collections.sort is stable, so such files keep their SDK
            // order.
            return type1 != type2 ? type1 - type2 : m1.getHeight() != m2.getHeight() ?
                    Math.abs(m1.getHeight() - optimalDimension) - Math.abs(m2.getHeight() - optimalDimension) :
                    0;
        }
    }

    private static final class YMAMediaPredicate implements Predicate<MediaFile> {

        private final List<String> mimeTypes;
        private final int maxDimension;

        public YMAMediaPredicate(List<String> mimeTypes, int maxDimension) {
            this.mimeTypes = mimeTypes;
            this.maxDimension = maxDimension;
        }

        @Override
        public boolean apply(MediaFile file) {
            // A file passes only with a listed MIME type and a height at or below maxDimension;
            // width is not checked.
            return mimeTypes.contains(file.getMimeType()) &&
                    file.getHeight() <= maxDimension;
        }
    }
}
