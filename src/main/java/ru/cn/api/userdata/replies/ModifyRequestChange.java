package ru.cn.api.userdata.replies;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One change. Wire format chosen: {"operation":"add"|"replace","attributes":{element class}}.
 * attributes is an Object, so Gson writes the fields of its runtime class.
 */
public final class ModifyRequestChange {
    @SerializedName("operation")
    @Expose
    public ChangeOperation operation;

    @SerializedName("attributes")
    @Expose
    public Object attributes;

    public ModifyRequestChange(ChangeOperation operation) {
        this.operation = operation;
    }
}
