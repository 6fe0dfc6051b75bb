/*
 * Pairs an image location string with its Profile; each Profile carries a fixed int code, 0 to 2,
 * returned by getValue.
 */
package ru.cn.api.tv.replies;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"WeakerAccess", "PublicField"})
public class TelecastImage {

    @SerializedName("profile")
    public Profile profile;

    @SerializedName("location")
    public String location;

    public enum Profile {
        IMAGE(0),
        PREVIEW(1),
        MAIN(2);

        private int value;

        Profile(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
