/*
 * Ranks media files by where their type sits in a preference list, then by how close their height
 * is to a target.
 */
package ru.cn.ad.video.VAST;

import java.util.Comparator;
import java.util.List;

public class MediaComparator implements Comparator<MediaFile> {

	private final List<String> mimeTypes;
	private final int optimalDimension;

	public MediaComparator(List<String> mimeTypes, int optimalDimension) {
		this.mimeTypes = mimeTypes;
		this.optimalDimension = optimalDimension;
	}

	@Override
	public int compare(MediaFile m1, MediaFile m2) {
		int index1 = mimeTypes.indexOf(m1.type);
		int index2 = mimeTypes.indexOf(m2.type);

		// A lower list index sorts first. For the same type with target 720 and heights 480 and
		// 1080, 240 - 360 = -120, so 480 comes first.
		if(index1 != index2)
			return index1 - index2;

		// prefer the height closest to the optimal dimension
		if (m1.height != m2.height)
			return Math.abs(m1.height - optimalDimension) - Math.abs(m2.height - optimalDimension);

		return 0;
	}
}
