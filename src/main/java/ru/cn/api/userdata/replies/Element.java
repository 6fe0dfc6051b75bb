/*
 * Generic wrapper whose attributes field holds a payload of any type T.
 */
package ru.cn.api.userdata.replies;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class Element<T> {
    @SerializedName("attributes")
    @Expose
    public T attributes;
}
