/*
 * Holds one page of catalogue items, with the number of skipped items and the total count used for
 * paging.
 */
package ru.cn.api.catalogue.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SelectionPage {

    @SerializedName("items_skipped")
    public int itemsSkipped;

    @SerializedName("total_count")
    public int totalCount;

    @SerializedName("items")
    public List<CatalogueItem> items;

}
