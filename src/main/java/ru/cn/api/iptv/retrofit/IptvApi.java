/*
 * Declares a Retrofit GET call that fetches an IptvReply from a full URL given by the caller
 * rather than a relative path.
 */
package ru.cn.api.iptv.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

import ru.cn.api.iptv.replies.IptvReply;

public interface IptvApi
{
	@GET
	Call<IptvReply> locations(@Url String url);
}
