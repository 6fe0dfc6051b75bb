/*
 * Holds one catalogue entry from a selection reply: its id, numeric guide type, selection
 * attributes and related rubrics.
 */
package ru.cn.api.catalogue.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CatalogueItem {
    @SerializedName("id")
    public long id;

    @SerializedName("guide_type")
    public MediaGuideType guideType;

    @SerializedName("selection_attributes")
    public CatalogueItemSelectionAttributes selectionAttributes;

    @SerializedName("related_rubrics")
    public List<Rubric> relatedRubrics;

    /**
     * The codes 1 to 3 are what getValue returns, so a deserializer can match incoming JSON
     * integers against them.
     */
    public enum MediaGuideType {
        CHANNEL(1),
        BROADCAST(2),
        FRAGMENT(3);

        private int value;

        MediaGuideType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
