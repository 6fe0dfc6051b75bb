package ru.cn.tw;

import java.io.IOException;

import server.BackendServer;

/**
 * One replacement server for all the tests that share a sandbox: the app keeps what it learnt from
 * the registry in statics, as a process does, so every test must talk to the same server.
 */
public final class Backend {
    private static String url;

    public static synchronized String url() throws IOException {
        if (url == null) {
            url = BackendServer.start();
        }
        return url;
    }
}
