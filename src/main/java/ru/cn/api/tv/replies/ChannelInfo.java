/*
 * Holds one channel's details as Gson reads them from a reply, each field bound to its JSON key by
 * @SerializedName, while categories is matched by its own field name. CategoryType gives each kind
 * of category a fixed number from 1 to 11.
 */
package ru.cn.api.tv.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChannelInfo {
    @SerializedName("channelId")
    public long channelId;
    @SerializedName("title")
    public String title;
    @SerializedName("logoURL")
    public String logo;
    @SerializedName("ageRestriction")
    public int ageRestriction;
    @SerializedName("currentTelecast")
    public Telecast currentTelecast;
    @SerializedName("promoURL")
    public String promo;
    @SerializedName("hasSchedule")
    public int hasSchedule;
    public List<Category> categories;

    public final class Category {
        public CategoryType type;
        public String title;
    }

    public enum CategoryType {
        PORNOGRAPHIC(1),
        DOCUMENTAL(2),
        HUMOROUS(3),
        MUSIC(4),
        INFORMATIONAL(5),
        ENTERTAINMENT(6),
        FOR_KIDS(7),
        SPORT(8),
        FASHION(9),
        HD(10),
        INTERSECTIONS(11);

        /**
         * The number returned by getValue, fixed by each constant's declaration, such as 8 for
         * SPORT.
         */
        private int value;

        CategoryType(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
