/*
 * Retrofit interface for the auth service: token POSTs the given map as form fields, and account
 * GETs account details with the access token as a query parameter, both paths relative to the base
 * URL.
 */
package ru.cn.api.authorization.retrofit;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ru.cn.api.authorization.replies.AccountInfo;
import ru.cn.api.authorization.replies.TokenReply;

public interface AuthApi {
    @FormUrlEncoded
    @POST("token")
    Call<TokenReply> token(@FieldMap Map<String, String> params);

    @GET("account")
    Call<AccountInfo> account(@Query("access_token") String accessToken);
}
