package ru.cn.api.catalogue.replies;

import com.google.gson.annotations.SerializedName;

/**
 * Selection attributes of a catalogue item. Wire format chosen: {"views_count":int}, the key
 * Telecast uses for the same count.
 */
public class CatalogueItemSelectionAttributes {
    @SerializedName("views_count")
    public int viewsCount;
}
