/*
 * Accepts media files whose type is in a list and whose height is unknown or within a maximum. The
 * one-argument constructor uses DEFAULT_MIME_TYPES.
 */
package ru.cn.ad.video.VAST;

import com.android.internal.util.Predicate;

import java.util.Arrays;
import java.util.List;

public class MediaPredicate implements Predicate<MediaFile> {
	public static final List<String> DEFAULT_MIME_TYPES = Arrays.asList(
			"video/mp4", "application/x-mpegURL", "application/vnd.apple.mpegurl");
	private final List<String> mimeTypes;
	private final int maxDimension;

	public MediaPredicate(int maxDimension) {
		this(DEFAULT_MIME_TYPES,maxDimension);
	}

	public MediaPredicate(List<String> mimeTypes, int maxDimension) {
		this.mimeTypes = mimeTypes;
		this.maxDimension = maxDimension;
	}

	@Override
	public boolean apply(MediaFile mediaFile) {
		// A height of -1 means unspecified and always passes. With a maximum of 720, a height of
		// 720 passes and 1080 fails.
		return mimeTypes.contains(mediaFile.type)
				&&(mediaFile.height==-1 || mediaFile.height <= maxDimension);
	}

}
