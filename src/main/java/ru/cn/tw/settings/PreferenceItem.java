/*
 * Immutable description of one settings entry: a display type, the preference key, a title
 * resource id and an options array id; only the list-option constructor is public.
 */
package ru.cn.tw.settings;

public class PreferenceItem {
    public final int type;
    public final String key;
    public final int titleId;
    public final int optionsArrayId;

    private PreferenceItem(int type, String key, int titleId, int optionsArrayId) {
        this.type = type;
        this.key = key;
        this.titleId = titleId;
        this.optionsArrayId = optionsArrayId;
    }

    // Type 2 marks a preference chosen from a list of options
    public PreferenceItem(String key, int titleId, int optionsArrayId) {
        this(2, key, titleId, optionsArrayId);
    }
}
