/*
 * Describes the application in user-data requests: title, version, push token and device id, with
 * the class name application stored through BaseClass.
 */
package ru.cn.api.userdata.elementclasses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApplicationClass extends BaseClass {
    @SerializedName("title")
    @Expose
    public String title;

    @SerializedName("version")
    @Expose
    public String version;

    @SerializedName("push_token")
    @Expose
    public String push_token;

    @SerializedName("device_id")
    @Expose
    public String device_id;

    public ApplicationClass() {
        super("application");
    }
}
