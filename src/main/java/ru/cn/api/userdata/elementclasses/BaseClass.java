/*
 * Common parent that keeps a one-element class_name list; each subclass passes its own fixed name
 * to the constructor.
 */
package ru.cn.api.userdata.elementclasses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BaseClass {
    @SerializedName("class_name")
    @Expose
    private List<String> class_name;

    protected BaseClass(String class_name) {
        this.class_name = new ArrayList<>();
        this.class_name.add(class_name);
    }
}
