/*
 * Gson model pairing a catalogue item id with the list of rips found for it.
 */
package ru.cn.api.medialocator.replies;

import java.util.List;

public class SourceReply
{
	public long catalogue_item_id;
	public List<Rip> rips;
}
