/*
 * A bookmark's URL and title, tagged with the class name bookmark through BaseClass.
 */
package ru.cn.api.userdata.elementclasses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BookmarkClass extends BaseClass {
    @SerializedName("bookmark_url")
    @Expose
    public String bookmark_url;

    @SerializedName("bookmark_title")
    @Expose
    public String bookmark_title;

    public BookmarkClass() {
        super("bookmark");
    }
}
