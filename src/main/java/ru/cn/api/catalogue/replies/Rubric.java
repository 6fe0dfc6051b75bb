/*
 * Describes one catalogue rubric, which may nest subrubrics and carry options that a default
 * filter is built from. It also parses a rubric from a JSON string.
 */
package ru.cn.api.catalogue.replies;

import android.support.v4.util.LongSparseArray;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Rubric {
    @SerializedName("ui_hint")
    public UiHintType uiHint;

    @SerializedName("id")
    public long id;

    @SerializedName("title")
    public String title;

    /**
     * Has no SerializedName, so Gson binds it to the JSON key spelled exactly as the field name.
     */
    public String logoUrl;

    @SerializedName("description")
    public String description;

    @SerializedName("have_subitems")
    public boolean have_subitems;

    @SerializedName("subitems")
    public List<Rubric> subitems;

    @SerializedName("options")
    public List<RubricOption> options;

    /**
     * Uses a plain Gson with no adapters registered, and swallows every exception so that a failed
     * parse returns null.
     */
    public static Rubric fromJson(String rubricsJson) {
        Gson gson = new Gson();
        Rubric result = null;
        try {
            result = gson.fromJson(rubricsJson, Rubric.class);
        } catch (Exception e) {
            // nop
        }
        return result;
    }

    /**
     * Returns null when there are no options or no SWITCH option has a value selected by default.
     * Otherwise it returns a one-entry map for the first such value found. Example: options INPUT
     * id 3 and SWITCH id 7, whose second value is the default "x", give {7: "x"}. INPUT options
     * are never consulted.
     */
    public LongSparseArray<String> defaultFilter() {
        LongSparseArray<String> initialFilter = null;

        if (options == null || options.size() == 0) {
            return initialFilter;
        }

        for (RubricOption option : options) {
            if (option.type == RubricOption.RubricOptionType.SWITCH) {
                for (RubricOptionValue filterItem : option.values) {
                    if (filterItem.selectedByDefault) {
                        initialFilter = new LongSparseArray<>();
                        initialFilter.put(option.id, filterItem.value);
                        return initialFilter;
                    }
                }
            }
        }

        return initialFilter;
    }

    public boolean haveSubrubrics() {
        // True when the server flag is set even if subitems is null or empty, or when at least one
        // subitem is present.
        return have_subitems || (subitems != null && subitems.size() > 0);
    }

    /**
     * getValue exposes the numeric codes 1 to 5 for matching against JSON integers.
     */
    public enum UiHintType {
        SEARCH(1),
        FEATURED(2),
        RECOMMENDED(3),
        TOP(4),
        STORIES(5);

        private int value;

        UiHintType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
