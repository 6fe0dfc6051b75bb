/*
 * Gson deserializer for ElementsReply that chooses the payload class of its elements at run time.
 * It reads the first entry of the first element's attributes.class_name array, looks that name up
 * in a fixed table and falls back to BaseClass when there is no name or no match. It then parses
 * the whole elements array as ArrayList<Element<thatClass>> and copies total_count and
 * items_skipped when present.
 */
package ru.cn.api.userdata.retrofit;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import ru.cn.api.userdata.elementclasses.ApplicationClass;
import ru.cn.api.userdata.elementclasses.BaseClass;
import ru.cn.api.userdata.elementclasses.BookmarkClass;
import ru.cn.api.userdata.elementclasses.CatalogueItemClass;
import ru.cn.api.userdata.elementclasses.DeviceClass;
import ru.cn.api.userdata.elementclasses.PurchaseClass;
import ru.cn.api.userdata.replies.Element;
import ru.cn.api.userdata.replies.ElementsReply;

public class ElementsDeserializer implements JsonDeserializer<ElementsReply> {

    /**
     * Maps each class_name string the server sends to the payload class used for parsing; it is
     * filled once in the constructor and only read afterwards.
     */
    private final HashMap<String, Type> classes;

    public ElementsDeserializer() {

        classes = new HashMap<>();

        classes.put("catalogue_item", CatalogueItemClass.class);
        classes.put("application", ApplicationClass.class);
        classes.put("bookmark", BookmarkClass.class);
        classes.put("device", DeviceClass.class);
        classes.put("purchase", PurchaseClass.class);
    }

    @Override
    public ElementsReply deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // Only the first element is inspected, so every element in the reply is parsed with its
        // class.
        Type dataClass = null;

        JsonObject root = json.getAsJsonObject();
        JsonElement elements = root.get("elements");

        if (elements != null && elements.isJsonArray()) {

            JsonArray array = elements.getAsJsonArray();

            if (array.size() > 0) {
                JsonElement element = array.get(0);

                if (element != null) {

                    JsonElement class_ = element.getAsJsonObject().get("attributes").getAsJsonObject().get("class_name");

                    if (class_ != null && class_.isJsonArray()) {

                        JsonArray classArray = class_.getAsJsonArray();

                        if (classArray.size() > 0) {
                            // For class_name ["bookmark"] this yields BookmarkClass; a name
                            // missing from the table gives null here.
                            final String className = classArray.get(0).getAsString();
                            dataClass = classes.get(className);
                        }
                    }
                }
            }
        }

        // Covers an absent or empty elements array, a missing class_name and an unknown name.
        if (dataClass == null) {
            dataClass = BaseClass.class;
        }

        // Builds the generic type Element<dataClass> and then ArrayList of it, so Gson fills each
        // attributes object with the chosen class rather than a generic map.
        Type elementType = TypeToken.getParameterized(Element.class, dataClass).getType();
        Type listType = TypeToken.getParameterized(ArrayList.class, elementType).getType();

        ElementsReply elementsReply = new ElementsReply();
        elementsReply.elements = context.deserialize(elements, listType);

        JsonElement totalCount = root.get("total_count");

        // A missing count leaves the field at its default value.
        if (totalCount != null)
            elementsReply.total_count = totalCount.getAsInt();

        JsonElement itemsSkipped = root.get("items_skipped");

        if (itemsSkipped != null)
            elementsReply.item_skipped = itemsSkipped.getAsInt();

        return elementsReply;
    }
}
