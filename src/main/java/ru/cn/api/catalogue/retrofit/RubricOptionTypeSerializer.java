/*
 * Gson serializer that writes a RubricOptionType as the JSON number from getValue rather than as
 * the enum's name.
 */
package ru.cn.api.catalogue.retrofit;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.cn.api.catalogue.replies.RubricOption;

/**
 * Writes RubricOption.RubricOptionType as its numeric type, the form RubricOptionTypeDeserializer
 * reads.
 */
public class RubricOptionTypeSerializer implements JsonSerializer<RubricOption.RubricOptionType> {

    @Override
    public JsonElement serialize(RubricOption.RubricOptionType src, Type typeOfSrc, JsonSerializationContext context) {
        // The number is the same code the enum was built from.
        return new JsonPrimitive(src.getValue());
    }
}
