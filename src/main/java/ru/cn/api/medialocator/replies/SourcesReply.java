/*
 * Gson model wrapping every source reply returned in one response.
 */
package ru.cn.api.medialocator.replies;

import java.util.List;

public class SourcesReply
{
	public List<SourceReply> replies;
}
