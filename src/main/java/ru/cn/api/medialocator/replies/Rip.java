package ru.cn.api.medialocator.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One recording of a catalogue item. Wire format chosen:
 * {"streaming_type":int,"status":int,"parts":[RipPart],"ad_targeting":bool}, with streaming_type
 * 1 = HTTP live streaming (other codes are not played) and status 0 = access allowed,
 * 1 = access denied.
 */
public class Rip {
    public StreamingType streaming_type;
    public RipStatus status;
    public List<RipPart> parts;
    @SerializedName("ad_targeting")
    public boolean adTargeting;

    public enum StreamingType {
        HTTP_LIVE_STREAMING(1);

        private final int value;

        StreamingType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** toString stays name(): the provider writes it and the player reads it back with valueOf. */
    public enum RipStatus {
        ACCESS_ALLOWED(0),
        ACCESS_DENIED(1);

        private final int value;

        RipStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
