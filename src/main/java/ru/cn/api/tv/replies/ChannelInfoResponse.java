package ru.cn.api.tv.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the tv guide's channels.json and idbytitle.json. Wire format chosen:
 * {"channels":[ChannelInfo]}.
 */
public class ChannelInfoResponse {
    @SerializedName("channels")
    public List<ChannelInfo> list;
}
