/*
 * Identifies a catalogue item by catalogue id and item id, tagged with the class name
 * catalogue_item.
 */
package ru.cn.api.userdata.elementclasses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CatalogueItemClass extends BaseClass {
    @SerializedName("catalogue_id")
    @Expose
    public String catalogue_id;

    @SerializedName("catalogue_item_id")
    @Expose
    public String catalogue_item_id;

    public CatalogueItemClass() {
        super("catalogue_item");
    }
}
