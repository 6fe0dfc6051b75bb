package ru.cn.ad.video.util;

/**
 * An ad that failed to load or play, as handed to the crash log.
 */
public class AdvertisementException extends Exception {
    public AdvertisementException(String message) {
        super(message);
    }

    public AdvertisementException(String message, Throwable cause) {
        super(message, cause);
    }
}
