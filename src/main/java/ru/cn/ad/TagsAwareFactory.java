/*
 * Wraps another adapter factory and returns null instead of an adapter when the current meta tags
 * fail an ad system's predicate. With no tags, or an ad system without a predicate, it always
 * delegates.
 */
package ru.cn.ad;

import android.content.Context;

import java.util.List;

import ru.cn.api.money_miner.replies.AdSystem;

final class TagsAwareFactory implements AdAdapter.Factory {

    private final AdAdapter.Factory factory;
    /**
     * Held by reference as given; null or empty means no filtering.
     */
    private List<Long> tags;

    TagsAwareFactory(AdAdapter.Factory factory) {
        this.factory = factory;
    }

    @Override
    public AdAdapter create(Context context, String placeId, AdSystem adSystem) {
        if (tags == null || tags.isEmpty() || adSystem.predicate == null) {
            return factory.create(context, placeId, adSystem);
        }

        if (adSystem.predicate.matches(tags)) {
            return factory.create(context, placeId, adSystem);
        }

        return null;
    }

    public void setTags(List<Long> tags) {
        this.tags = tags;
    }

}
