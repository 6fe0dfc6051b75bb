/*
 * Declares Retrofit calls for whereami.json and contractors.json, both resolved against the
 * client's base URL.
 */
package ru.cn.api.registry.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.cn.api.registry.replies.ContractorsList;
import ru.cn.api.registry.replies.WhereAmI;

public interface RegistryApi
{
	/**
	 * Retrofit leaves a null territory or contractor id out of the query string.
	 */
	@GET("whereami.json")
	Call<WhereAmI> whereAmI(@Query("territory") Long territoryId, @Query("contractor") Long contractorId);

	@GET("contractors.json")
	Call<ContractorsList> contractors(@Query("id") String ids);
}
