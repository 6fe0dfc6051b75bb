/*
 * Checked VAST parse error carrying a numeric code, which is also appended to its message.
 */
package ru.cn.ad.video.VAST;

public class VASTParseException extends Exception {
	public final int code;

	VASTParseException(String message, int code) {
		super(message + " with code " + code);

		this.code = code;
	}

	VASTParseException(String message, int code, Throwable cause) {
		super(message + " with code " + code, cause);

		this.code = code;
	}
}
