/*
 * Lets Gson turn a JSON number into the ChannelInfo.CategoryType whose getValue equals it.
 */
package ru.cn.api.tv.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.cn.api.tv.replies.ChannelInfo;

public class ChannelCategoriesDeserializer implements JsonDeserializer<ChannelInfo.CategoryType> {
    @Override
    public ChannelInfo.CategoryType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // Checks the constants in declaration order; a number that matches none returns null
        // instead of throwing, so the field ends up null.
        for (ChannelInfo.CategoryType v : ChannelInfo.CategoryType.values()) {
            if (v.getValue() == json.getAsInt()) {
                return v;
            }
        }

        return null;
    }
}
