/*
 * Fetches the parental PIN authorisation status from a URL and turns the JSON reply into a
 * PinAuthorisationStatus. getStatus loads the content through the inherited getContent. It parses
 * the reply with a Gson that has a nested deserializer registered, which maps the numeric status
 * code onto the Status enum.
 */
package ru.cn.api.billing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URISyntaxException;

import ru.cn.api.BaseAPI;

public class PinAuthorisationApi extends BaseAPI {

    public PinAuthorisationStatus getStatus(String url) throws URISyntaxException, IOException, ParseException {
        // Expects a URL without its own query string, because the reason parameter is appended
        // after a '?' and would otherwise give a second '?'.
        url += "?dorvolio-visit-reason=check-parental-pincode-authorization";
        String content = getContent(url);

        PinAuthorisationStatus status;

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(PinAuthorisationStatus.Status.class, new PinCodeStatusDeserializer())
                .create();

        // Only a JsonSyntaxException becomes a ParseException; a null content gives a null status
        // rather than an error.
        try {
            status = gson.fromJson(content, PinAuthorisationStatus.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            throw new ParseException("JsonSyntaxException");
        }

        return status;
    }

    private static class PinCodeStatusDeserializer implements JsonDeserializer<PinAuthorisationStatus.Status> {
        @Override
        public PinAuthorisationStatus.Status deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Linear scan by numeric code; a code with no matching constant yields null, and a
            // non-numeric element makes getAsInt throw.
            for (PinAuthorisationStatus.Status status : PinAuthorisationStatus.Status.values()) {
                if (status.getValue() == json.getAsInt()) {
                    return status;
                }
            }

            return null;
        }
    }
}
