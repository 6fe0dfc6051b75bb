/*
 * An IOException carrying an HTTP status, with a message such as "Status code is: 404".
 */
package ru.cn.utils.http;

public class HttpException extends NetworkException {
    private static final long serialVersionUID = -7465328271833685617L;
    private int statusCode;

    public HttpException(int statusCode) {
        super("Status code is: " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

}
