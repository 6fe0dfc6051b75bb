/*
 * Gson model of the whereami reply: the contractor, territories, services and the client's IP
 * address.
 */
package ru.cn.api.registry.replies;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.cn.api.registry.Service;

public class WhereAmI
{
	@SerializedName("contractor")
	public Contractor contractor = null;
	@SerializedName("territories")
	public List<Territory> territories = new ArrayList<Territory>();
	@SerializedName("services")
	public List<Service> services = new ArrayList<Service>();
	@SerializedName("ipAddress")
	public String ipAddress;

	public Territory getTerritory()
	{
		// The first territory is returned, so [A, B] gives A, while an empty list gives null.
		return territories.size() > 0 ? territories.get(0) : null;
	}
}
