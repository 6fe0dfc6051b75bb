package ru.cn.api.userdata.replies;

import com.google.gson.JsonObject;

/**
 * Element attributes of no known class, kept as the JSON object the server sent.
 */
public class Attributes {
    public final JsonObject values;

    public Attributes(JsonObject values) {
        this.values = values;
    }
}
