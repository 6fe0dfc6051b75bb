package ru.cn.api.authorization;

import com.google.gson.annotations.Expose;

/**
 * A contractor account: the login (null for an anonymous account) and its OAuth token. Stored as
 * JSON by AccountStorage, which writes only @Expose fields.
 */
public class Account {
    @Expose
    private String login;
    @Expose
    private Token token;

    public Account(String login, Token token) {
        this.login = login;
        this.token = token;
    }

    public String getLogin() {
        return login;
    }

    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    public static class Token {
        @Expose
        public String accessToken;
        @Expose
        public String refreshToken;
        /** Lifetime in seconds; 0 means the token does not expire. */
        @Expose
        public long expiresIn;
        /** Epoch seconds when the token was received. */
        @Expose
        public long createdAt;
    }
}
