package ru.cn.api.money_miner.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the money miner's places.json. Wire format chosen: {"places":[AdPlace]}; an empty list
 * turns ads off.
 */
public class AdPlacesReply {
    @SerializedName("places")
    public List<AdPlace> places;
}
