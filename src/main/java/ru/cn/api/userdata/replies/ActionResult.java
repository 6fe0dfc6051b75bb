/*
 * Holds the integer code returned for one action.
 */
package ru.cn.api.userdata.replies;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class ActionResult {
    @SerializedName("code")
    @Expose
    public int code;
}
