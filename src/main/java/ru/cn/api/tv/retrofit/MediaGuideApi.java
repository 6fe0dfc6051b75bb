/*
 * Retrofit interface for the TV guide endpoints: channel info, a channel's schedule for given
 * dates, telecast details, and channel info looked up by titles sent as a JSON body. Each method
 * only returns a Call, which the caller must execute or enqueue.
 */
package ru.cn.api.tv.retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ru.cn.api.tv.TitlesRequest;
import ru.cn.api.tv.replies.ChannelInfoResponse;
import ru.cn.api.tv.replies.TelecastsResponse;

public interface MediaGuideApi {

    @GET("channels.json")
    Call<ChannelInfoResponse> channelsInfo(@Query("channel") String channelId,
                                             @Query("fields") String fields,
                                             @Query("t") Long channelCatalogTimestamp);

    @GET("schedule.json")
    Call<TelecastsResponse> schedule(@Query("channel") long channelId,
                                     @Query("dates") String dates,
                                     @Query("t") long timestamp);

    @GET("telecastInfo.json")
    Call<TelecastsResponse> telecasts(@Query("telecast") String telecast);

    @POST("idbytitle.json")
    Call<ChannelInfoResponse> infosByTitles(@Body TitlesRequest titles);
}
