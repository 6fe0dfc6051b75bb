/*
 * Wraps ModifyRequest items under modify_requests; the constructor starts with an empty list so
 * callers can add without a null check.
 */
package ru.cn.api.userdata.replies;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class ModifyRequests {

    @SerializedName("modify_requests")
    @Expose
    public List<ModifyRequest> modifyRequests;

    public ModifyRequests() {
        this.modifyRequests = new ArrayList<>();
    }
}
