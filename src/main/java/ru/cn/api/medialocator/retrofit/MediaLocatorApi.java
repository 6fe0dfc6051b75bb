/*
 * Declares a Retrofit call that fetches sources.json for the given id string, resolved against the
 * client's base URL.
 */
package ru.cn.api.medialocator.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

import ru.cn.api.medialocator.replies.SourcesReply;

public interface MediaLocatorApi
{
	/**
	 * Every records request carries this capability header.
	 */
	@Headers("Client-Capabilities: paid_content")
	@GET("sources.json")
	Call<SourcesReply> records(@Query("id") String ids);
}
