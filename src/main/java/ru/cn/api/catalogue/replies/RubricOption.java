/*
 * Describes one rubric option: its kind, id and the values that can be chosen for it.
 */
package ru.cn.api.catalogue.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RubricOption {
    @SerializedName("type")
    public RubricOptionType type;

    @SerializedName("id")
    public long id;

    @SerializedName("values")
    public List<RubricOptionValue> values;

    /**
     * SWITCH is code 0 and INPUT is code 1; only SWITCH options take part in Rubric.defaultFilter.
     */
    public enum RubricOptionType {
        SWITCH(0),
        INPUT(1);

        private int value;

        RubricOptionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
