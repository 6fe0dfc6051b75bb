/*
 * Gson model of an API version's location, with majorVersion staying 1 when the JSON omits it.
 */
package ru.cn.api.registry.replies;

import com.google.gson.annotations.SerializedName;

public class APIVersion
{
	@SerializedName("majorVersion")
	public int majorVersion = 1;
	@SerializedName("location")
	public String location;
}
