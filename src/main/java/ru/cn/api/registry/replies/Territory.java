/*
 * Gson model of a territory, with the JSON "name" field filling title.
 */
package ru.cn.api.registry.replies;

import com.google.gson.annotations.SerializedName;

public class Territory
{
	@SerializedName("territoryId")
	public long territoryId;
	@SerializedName("name")
	public String title;
}
