/*
 * Gson serializer that writes a Rubric.UiHintType as the JSON number from getValue rather than the
 * constant's name.
 */
package ru.cn.api.catalogue.retrofit;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.cn.api.catalogue.replies.Rubric;

/**
 * Writes Rubric.UiHintType as its numeric ui_hint, the form RubricUiHintDeserializer reads.
 */
public class UiHintTypeSerializer implements JsonSerializer<Rubric.UiHintType> {

    @Override
    public JsonElement serialize(Rubric.UiHintType src, Type typeOfSrc, JsonSerializationContext context) {
        // The number is the code that each constant holds.
        return new JsonPrimitive(src.getValue());
    }
}
