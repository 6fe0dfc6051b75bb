package ru.cn.api.authorization.replies;

import com.google.gson.annotations.SerializedName;

import ru.cn.api.authorization.Account;

/**
 * Reply of the auth service's POST token. Wire format chosen (OAuth2 style):
 * {"access_token":str,"refresh_token":str,"expires_in":seconds (0 = never),"token_type":"Bearer"}
 * or {"error":str,"error_description":str} on failure.
 */
public class TokenReply {
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("refresh_token")
    public String refreshToken;
    @SerializedName("expires_in")
    public long expiresIn;
    @SerializedName("error")
    public String error;

    /** The token this reply carries, received now; null when the reply holds no access token. */
    public Account.Token token() {
        if (accessToken == null) {
            return null;
        }

        Account.Token token = new Account.Token();
        token.accessToken = accessToken;
        token.refreshToken = refreshToken;
        token.expiresIn = expiresIn;
        token.createdAt = System.currentTimeMillis() / 1000L;
        return token;
    }
}
