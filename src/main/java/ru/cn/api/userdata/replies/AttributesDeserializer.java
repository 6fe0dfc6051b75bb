/*
 * Hands the element to Attributes untouched, so every key the server sent is kept, whatever its
 * class.
 */
package ru.cn.api.userdata.replies;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads Attributes as the raw JSON object.
 */
public class AttributesDeserializer implements JsonDeserializer<Attributes> {

    @Override
    public Attributes deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject throws IllegalStateException when the element is not a JSON object, such
        // as an array or a primitive.
        return new Attributes(json.getAsJsonObject());
    }
}
