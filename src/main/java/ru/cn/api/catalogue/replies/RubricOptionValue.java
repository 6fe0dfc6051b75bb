package ru.cn.api.catalogue.replies;

import com.google.gson.annotations.SerializedName;

/**
 * One value of a rubric option. Wire format chosen:
 * {"value":str,"title":str,"selected_by_default":bool}.
 */
public class RubricOptionValue {
    @SerializedName("value")
    public String value;
    @SerializedName("title")
    public String title;
    @SerializedName("selected_by_default")
    public boolean selectedByDefault;
}
