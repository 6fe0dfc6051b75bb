package ru.cn.api.userdata.replies;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes to one element. Wire format chosen: {"id":str (absent for a new element without id),
 * "changes":[ModifyRequestChange]}.
 */
public final class ModifyRequest {
    @SerializedName("id")
    @Expose
    public String elementId;

    @SerializedName("changes")
    @Expose
    public List<ModifyRequestChange> changes = new ArrayList<>();

    public ModifyRequest(String elementId) {
        this.elementId = elementId;
    }
}
