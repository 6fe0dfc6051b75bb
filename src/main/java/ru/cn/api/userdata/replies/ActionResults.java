/*
 * Wraps the list of per-action results found under the results key.
 */
package ru.cn.api.userdata.replies;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ActionResults {
    @SerializedName("results")
    @Expose
    public List<ActionResult> results;
}
