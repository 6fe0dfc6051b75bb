package ru.cn.api.money_miner.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An ad placement. Wire format chosen:
 * {"placeId":str,"requestDelay":int seconds,"networks":[AdSystem]}, networks in waterfall order.
 */
public class AdPlace {
    @SerializedName("placeId")
    public String placeId;
    @SerializedName("requestDelay")
    public int requestDelay;
    @SerializedName("networks")
    public List<AdSystem> networks;
}
