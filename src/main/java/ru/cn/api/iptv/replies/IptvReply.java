/*
 * Gson-style reply holding media locations plus the exceptions collected while parsing them.
 */
package ru.cn.api.iptv.replies;

import java.util.List;

import ru.cn.api.iptv.MediaLocation;

public class IptvReply
{
	public List<MediaLocation> locations;
	public List<Exception> parsingExceptions;
}
