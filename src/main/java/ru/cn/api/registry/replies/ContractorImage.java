/*
 * Plain data that Gson fills by reflection. It has no setters, so both getters return null until a
 * reply has been read into it.
 */
package ru.cn.api.registry.replies;

import com.google.gson.annotations.SerializedName;

/**
 * A contractor's logo. Wire format chosen, as TelecastImage: {"profile":int,"location":str},
 * profile 0 = square solid.
 */
public class ContractorImage {
    @SerializedName("profile")
    private ProfileType profileType;
    @SerializedName("location")
    private String url;

    public ProfileType getProfileType() {
        return profileType;
    }

    public String getUrl() {
        return url;
    }

    /**
     * getValue returns the profile's wire number; SQUARE_SOLID is 0.
     */
    public enum ProfileType {
        SQUARE_SOLID(0);

        private final int value;

        ProfileType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
