package ru.cn.api.userdata.retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.cn.api.userdata.replies.ActionResults;
import ru.cn.api.userdata.replies.ElementsReply;
import ru.cn.api.userdata.replies.ModifyRequests;

/**
 * User data service. URL layout chosen: {path}/{action}.{format}, path being a list such as
 * "bookmarks/playlists":
 * GET  {path}/list.json?count=&skip=[&filter=][&fields=]
 * POST {path}/modify.json with a ModifyRequests body
 * POST {path}/delete.json?filter=id=<element id> (empty body)
 * elements is raw: Retrofit rejects a type variable in a return type, and ElementsDeserializer
 * picks the element class from the reply.
 */
public interface UserDataApi {
    @GET("{path}/{action}.{format}")
    Call<ElementsReply> elements(@Path(value = "path", encoded = true) String path,
                                 @Path("action") String action,
                                 @Path("format") String format,
                                 @Query("count") int count,
                                 @Query("skip") int skip,
                                 @Query("filter") String filter,
                                 @Query("fields") String fields);

    @POST("{path}/{action}.{format}")
    Call<ActionResults> modify(@Path(value = "path", encoded = true) String path,
                               @Path("action") String action,
                               @Path("format") String format,
                               @Body ModifyRequests requests);

    @POST("{path}/{action}.{format}")
    Call<ActionResults> delete(@Path(value = "path", encoded = true) String path,
                               @Path("action") String action,
                               @Path("format") String format,
                               @Query("filter") String filter);
}
