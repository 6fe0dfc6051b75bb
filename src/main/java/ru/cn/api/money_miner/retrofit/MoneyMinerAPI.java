package ru.cn.api.money_miner.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.cn.api.money_miner.replies.AdPlacesReply;

/**
 * Ad placements service. ids are place ids joined by commas.
 */
public interface MoneyMinerAPI {
    @GET("places.json")
    Call<AdPlacesReply> places(@Query("id") String ids);
}
