/*
 * One playable stream entry from a channel playlist. It holds the URL and a stream type guessed
 * from the URL's scheme, plus channel, access, crop and aspect metadata that the playlist parsers
 * fill in through public fields.
 */
package ru.cn.api.iptv;

import java.util.List;

public class MediaLocation {

    public static enum Type {
        undefined, http, magnet, hls, mcastudp, rtsp, sip
    }

    public static enum Access {
        allowed, denied, pending, purchased
    }

    public String title;
    public final Type mType;
    public final String mLocation;
    public long channelId;
    public long territoryId;
    public String groupTitle;
    public long contractorId;
    public boolean hasRecords;
    public boolean hasTimeshift;

    public String sourceUri;
    public String timeshiftBaseUri;
    public int timeshiftDuration;

    public List<Long> adTags;
    public boolean adTargeting;
    public boolean partnerLocation = false;

    /**
     * Crop percentages, where 100 means no crop; both parsers keep parsed values within 50..100.
     */
    public int cropX = 100;
    public int cropY = 100;

    public float aspectW = 0;
    public float aspectH = 0;

    public Access mAccess = Access.allowed;
    public int allowedTill;
    
    private MediaLocation(){
        this(null);
    }

    public MediaLocation(String location) {
        mType = detectType(location);
        mLocation = location;
    }

    private static Type detectType(String location) {
        if (location.startsWith("udp://")) {
            return Type.mcastudp;
        }

        if (location.startsWith("magnet")) {
            return Type.magnet;
        }

        // Any http or https URL is classed as hls whatever its format; other schemes, such as
        // rtsp, are classed as undefined.
        return (location.startsWith("http://") || location.startsWith("https://")) ? Type.hls : Type.undefined;
    }

    public float getAspectRatio(){
        // Gives 0 unless both sides are positive; for example, 16 and 9 give about 1.78.
        return (aspectW > 0 && aspectH > 0) ? aspectW / aspectH : 0;
    }

}
