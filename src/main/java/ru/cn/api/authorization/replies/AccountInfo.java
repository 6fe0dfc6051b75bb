/*
 * Account details from the account endpoint, mapped from JSON names by Gson.
 */
package ru.cn.api.authorization.replies;

import com.google.gson.annotations.SerializedName;

public class AccountInfo {
    @SerializedName("account_id")
    public long accountId;
    @SerializedName("username")
    public String accountName;
}
