/*
 * Retrofit interface for the catalogue service, covering the rubric tree, rubric logos and item
 * selection.
 */
package ru.cn.api.catalogue.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.cn.api.catalogue.replies.Rubricator;
import ru.cn.api.catalogue.replies.SelectionPage;

public interface CatalogueApi {

    @GET("rubricator.json")
    Call<Rubricator> rubricator(@Query("rubric") Long rubricId);

    @GET("logo.png")
    Call<byte[]> logo(@Query("rubric") long rubricId, @Query("profile") String profile);

    @GET("select.json")
    Call<SelectionPage> items(
            @Query("rubric") long rubricId,
            @Query("count") int count,
            @Query("skip") int skip,
            @Query("rubric_options") String options);

    /**
     * Overload of the same endpoint that looks up items by id and requested fields instead of by
     * page.
     */
    @GET("select.json")
    Call<SelectionPage> items(@Query("id") long id, @Query("fields") String fields);
}
