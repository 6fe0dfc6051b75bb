package ru.cn.api.money_miner.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * One ad network of a placement's waterfall. Wire format chosen:
 * {"id":long,"type":int,"bannerType":int,"name":str,"price":int,
 * "params":{"<key>":str,...},"predicate":{"tags":[long]}|absent}.
 * type: 1 VAST, 2 AdMob, 3 WapStart, 4 Yandex video, 6 IMA, 8 myTarget, 9 Yandex interstitial,
 * 11 Facebook; bannerType: 1 interstitial, 3 video pre-roll, 4 native / middle-roll.
 */
public class AdSystem {
    @SerializedName("id")
    public long id;
    @SerializedName("type")
    public int type;
    @SerializedName("bannerType")
    public int bannerType;
    @SerializedName("name")
    public String name;
    @SerializedName("price")
    public int price;
    @SerializedName("params")
    public Map<String, String> params;
    /** Null accepts any tags. */
    @SerializedName("predicate")
    public TagsPredicate predicate;

    public String getParam(String key) {
        return params != null ? params.get(key) : null;
    }

    public String getParamOrThrow(String key) {
        String value = getParam(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing ad system parameter " + key);
        }

        return value;
    }

    /**
     * Limits an ad network to content carrying at least one of its tags.
     */
    public static class TagsPredicate {
        @SerializedName("tags")
        public List<Long> tags;

        public boolean matches(List<Long> metaTags) {
            if (tags == null || metaTags == null) {
                return false;
            }

            for (Long tag : metaTags) {
                if (tags.contains(tag)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TagsPredicate
                    && (tags == null ? ((TagsPredicate) o).tags == null : tags.equals(((TagsPredicate) o).tags));
        }

        @Override
        public int hashCode() {
            return tags != null ? tags.hashCode() : 0;
        }
    }
}
