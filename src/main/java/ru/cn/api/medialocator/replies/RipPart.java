/*
 * Gson model of one rip part: its locations and a start position that stays 0 unless the JSON sets
 * it.
 */
package ru.cn.api.medialocator.replies;

import java.util.List;

public class RipPart
{
	public List<Location> locations;
	public int start_position = 0;
}
