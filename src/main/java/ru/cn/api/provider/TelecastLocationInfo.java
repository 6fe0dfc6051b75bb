/*
 * Holds one telecast's id, contractor, location and ad-targeting flag, with status starting as
 * ACCESS_ALLOWED.
 */
package ru.cn.api.provider;

import ru.cn.api.medialocator.replies.Rip;

public final class TelecastLocationInfo
{
	public long id;
	public long contractorId;
	public String location;
	public Rip.RipStatus status = Rip.RipStatus.ACCESS_ALLOWED;
	public boolean adTargeting;
}
