/*
 * Converts TelecastImage.Profile to and from a bare JSON number, matching the number that each
 * constant's getValue returns, so Gson can read and write the field as an integer.
 */
package ru.cn.api.tv.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.cn.api.tv.replies.TelecastImage;

public class ImageProfileSerializer implements JsonDeserializer<TelecastImage.Profile>, JsonSerializer<TelecastImage.Profile> {

    @Override
    public TelecastImage.Profile deserialize(JsonElement data, Type type, JsonDeserializationContext context) throws JsonParseException {

        TelecastImage.Profile result = null;
        TelecastImage.Profile[] profiles = TelecastImage.Profile.values();

        // The element must hold a number for getAsInt to succeed.
        int profileValue = data.getAsInt();

        // Scans every constant for a match, so a number that fits none leaves result null and the
        // field reads as null.
        for (TelecastImage.Profile profile : profiles) {
            if (profile.getValue() == profileValue) {
                result = profile;
                break;
            }
        }

        return result;
    }

    @Override
    public JsonElement serialize(TelecastImage.Profile profile, Type type, JsonSerializationContext context) {
        // Writes the same number that deserialize matches on, so a profile round-trips unchanged.
        return new JsonPrimitive(profile.getValue());
    }
}
