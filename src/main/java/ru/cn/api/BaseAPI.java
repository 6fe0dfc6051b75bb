package ru.cn.api;

import java.io.IOException;
import java.net.URISyntaxException;

import ru.cn.utils.http.HttpClient;
import ru.cn.utils.http.HttpException;

/**
 * Base of the raw HTTP APIs: a GET through the shared HttpClient, and the exception parsers throw
 * for content they can't read.
 */
public class BaseAPI {

    public static class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }

    /**
     * Returns the body of a GET of url; a status outside 2xx throws HttpException with that code.
     */
    protected String getContent(String url) throws URISyntaxException, IOException {
        HttpClient client = new HttpClient();
        client.sendRequest(url);

        int code = client.getStatusCode();
        if (code < 200 || code >= 300) {
            client.close();
            throw new HttpException(code);
        }

        return client.getContent();
    }
}
