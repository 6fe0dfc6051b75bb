/*
 * Converts a JSON integer into a Rubric.UiHintType constant by matching it against each constant's
 * code.
 */
package ru.cn.api.catalogue.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.cn.api.catalogue.replies.Rubric;

public class RubricUiHintDeserializer implements JsonDeserializer<Rubric.UiHintType> {

    @Override
    public Rubric.UiHintType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // For example 4 gives TOP, while 0 or 6 match nothing and return null; a non-numeric
        // element makes getAsInt throw.
        for (Rubric.UiHintType uiHintType : Rubric.UiHintType.values()) {
            if (uiHintType.getValue() == json.getAsInt()) {
                return uiHintType;
            }
        }

        return null;
    }
}
