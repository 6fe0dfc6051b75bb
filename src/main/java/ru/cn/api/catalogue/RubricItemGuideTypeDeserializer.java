/*
 * Maps a JSON integer onto a CatalogueItem.MediaGuideType constant by comparing it with each
 * constant's getValue code.
 */
package ru.cn.api.catalogue;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.cn.api.catalogue.replies.CatalogueItem;

public class RubricItemGuideTypeDeserializer implements JsonDeserializer<CatalogueItem.MediaGuideType> {

    @Override
    public CatalogueItem.MediaGuideType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {


        // For example 2 returns BROADCAST, while 4 matches nothing and falls through to null; a
        // non-numeric element makes getAsInt throw.
        for (CatalogueItem.MediaGuideType guideType : CatalogueItem.MediaGuideType.values()) {
            if (guideType.getValue() == json.getAsInt()) {
                return guideType;
            }
        }

        return null;
    }
}
