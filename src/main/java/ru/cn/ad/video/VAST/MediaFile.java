/*
 * One media file entry; width and height stay -1 when unspecified.
 */
package ru.cn.ad.video.VAST;

public class MediaFile {
	public String type;
	public int width = -1;
	public int height = -1;
	public String mediaFileUrl;
}
