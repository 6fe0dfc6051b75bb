package ru.cn.api.tv.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the tv guide's schedule.json and telecastInfo.json. Wire format chosen:
 * {"telecasts":[Telecast]}.
 */
public class TelecastsResponse {
    @SerializedName("telecasts")
    public List<Telecast> telecasts;
}
