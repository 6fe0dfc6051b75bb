/*
 * Holds one telecast read from JSON by Gson: its id, text, start date, duration, channel, link,
 * view count, ad tags and images. fromJson and toJson each build a Gson instance that registers
 * ImageProfileSerializer for TelecastImage.Profile, so reading and writing go through the same
 * profile mapping. getImage is the only way to reach the private image list.
 */
package ru.cn.api.tv.replies;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.cn.api.tv.retrofit.ImageProfileSerializer;

@SuppressWarnings({"WeakerAccess", "PublicField"})
public class Telecast {

    @SerializedName("id")
    public long id;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("date")
    public DateTime date;

    @SerializedName("duration")
    public long duration;

    @SerializedName("channel")
    public Channel channel;

    @SerializedName("URL")
    public String URL;

    @SerializedName("views_count")
    public int viewsCount;

    @SerializedName("ad_tags")
    public List<Long> adTags;

    @SerializedName("telecastImages")
    private List<TelecastImage> telecastImages;

    public static Telecast fromJson(String json) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(TelecastImage.Profile.class, new ImageProfileSerializer())
                .create();

        return gson.fromJson(json, Telecast.class);
    }

    // Scans the images in list order and returns the first whose profile equals the argument, so
    // with duplicate profiles the earlier one wins; a null or empty list, or no match, returns
    // null.
    public  TelecastImage getImage(TelecastImage.Profile profile) {
        TelecastImage image = null;

        if (telecastImages != null && !telecastImages.isEmpty()) {
            for (TelecastImage i : telecastImages) {
                // Enum constants are singletons, so identity comparison is enough here.
                if (i.profile == profile) {
                   image = i;
                   break;
                }
            }
        }

        return image;
    }

    public String toJson() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(TelecastImage.Profile.class, new ImageProfileSerializer())
                .create();

        return gson.toJson(this);
    }

    public static class Channel {
        @SerializedName("channelId")
        public long channelId;
    }
}
