/*
 * Holds a store purchase receipt: product id, token and package name, each serialized under a
 * snake_case key.
 */
package ru.cn.api.userdata.elementclasses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GooglePlayReceipt {
    @SerializedName("product_id")
    @Expose
    public String productId;

    @SerializedName("token")
    @Expose
    public String token;

    @SerializedName("package_name")
    @Expose
    public String packageName;
}
