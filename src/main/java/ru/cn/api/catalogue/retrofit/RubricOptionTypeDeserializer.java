/*
 * Converts a JSON integer into a RubricOption.RubricOptionType constant by matching it against
 * each constant's code.
 */
package ru.cn.api.catalogue.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.cn.api.catalogue.replies.RubricOption;

public class RubricOptionTypeDeserializer implements JsonDeserializer<RubricOption.RubricOptionType> {

    @Override
    public RubricOption.RubricOptionType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // For example 0 gives SWITCH and 1 gives INPUT; any other number returns null, and a
        // non-numeric element makes getAsInt throw.
        for (RubricOption.RubricOptionType optionType : RubricOption.RubricOptionType.values()) {
            if (optionType.getValue() == json.getAsInt()) {
                return optionType;
            }
        }

        return null;
    }
}
