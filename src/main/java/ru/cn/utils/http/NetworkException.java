/*
 * An IOException with a detail message, so any IOException handler catches it.
 */
package ru.cn.utils.http;

import java.io.IOException;

public class NetworkException extends IOException {
    private static final long serialVersionUID = 6592008150377864595L;

    public NetworkException(String detailMessage) {
        super(detailMessage);
    }
}
