/*
 * Base class for one ad network integration, built by a Factory for a place id and an AdSystem
 * description. Subclasses implement load, show and destroy, and report progress through the
 * Listener set with setListener.
 */
package ru.cn.ad;

import android.content.Context;

import java.util.List;

import ru.cn.api.money_miner.replies.AdSystem;

public abstract class AdAdapter {
    public interface Factory {
        AdAdapter create(Context context, String placeId, AdSystem adSystem);
    }

    public interface Listener {
        void onAdLoaded();
        void onAdStarted();
        void onAdEnded();
        void onError();
    }

    protected final Context context;
    protected final String placeId;
    protected final AdSystem adSystem;
    protected Listener listener;

    public AdAdapter(Context context, String placeId, AdSystem adSystem) {
        this.context = context;
        this.adSystem = adSystem;
        this.placeId = placeId;
    }

    public abstract void destroy();

    /**
     * Eligible when the AdSystem has no predicate, or when its predicate matches the given meta
     * tags.
     */
    public final boolean eligble(List<Long> metaTags) {
        return this.adSystem.predicate == null || this.adSystem.predicate.matches(metaTags);
    }

    public abstract void load();

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public abstract void show();
}
