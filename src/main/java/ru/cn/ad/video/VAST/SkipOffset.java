/*
 * Parses a skip offset as either a percentage or an hours:minutes:seconds time, and tags the
 * result with its kind.
 */
package ru.cn.ad.video.VAST;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class SkipOffset {
	public static enum SkipType { SkipTypeTime,  SkipTypePercent };

	public final SkipType type;
	public final float value;

	public SkipOffset(SkipType type, float value) {
		this.type = type;
		this.value = value;
	}

	public static SkipOffset parseString(String str) {
		float value;

		try {
			// Percent parsing divides by 100, so "10%" yields 0.1. Text without a percent sign
			// throws here and falls through to time parsing.
			value = NumberFormat.getPercentInstance(Locale.US).parse(str).floatValue(); // 10%
			return new SkipOffset(SkipType.SkipTypePercent, value);
		} catch (ParseException e) {
			String[] elements = str.split(":");
			if (elements.length < 3) return null;

			try {
				NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);

				float hours = nf.parse(elements[0]).floatValue();
				float minutes = nf.parse(elements[1]).floatValue();
				float seconds = nf.parse(elements[2]).floatValue();

				// Total seconds: "00:01:30.5" gives 0*3600 + 1*60 + 30.5 = 90.5.
				value = hours * 60 * 60 + minutes * 60 + seconds; // 00:00:08
				return new SkipOffset(SkipType.SkipTypeTime, value);

			} catch (ParseException ignored) {
				return null;
			}
		}
	}
}
