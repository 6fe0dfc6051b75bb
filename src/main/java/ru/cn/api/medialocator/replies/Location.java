/*
 * Gson model of one media location, filled from the JSON "uri" field.
 */
package ru.cn.api.medialocator.replies;

import com.google.gson.annotations.SerializedName;

public class Location
{
	@SerializedName("uri")
	public String uri;	
}
