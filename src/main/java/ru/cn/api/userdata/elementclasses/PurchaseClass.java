/*
 * A purchase record holding a store id and its receipt, tagged with the class name purchase.
 */
package ru.cn.api.userdata.elementclasses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PurchaseClass extends BaseClass {
    @SerializedName("store_id")
    @Expose
    public String store_id;

    @SerializedName("purchase_info")
    @Expose
    public GooglePlayReceipt purchase_info;

    public PurchaseClass() {
        super("purchase");
    }
}
