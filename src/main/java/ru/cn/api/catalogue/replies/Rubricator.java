/*
 * Holds a rubric catalogue read from JSON, where the "items" array becomes the rubric list, and
 * writes it back out. fromJson and toJson each build their own Gson with custom adapters for the
 * hint and option-type fields, so reading and writing use matching adapter pairs. The lookup
 * methods scan the list in order and return the first rubric whose hint matches.
 */
package ru.cn.api.catalogue.replies;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.cn.api.catalogue.retrofit.RubricOptionTypeDeserializer;
import ru.cn.api.catalogue.retrofit.RubricOptionTypeSerializer;
import ru.cn.api.catalogue.retrofit.RubricUiHintDeserializer;
import ru.cn.api.catalogue.retrofit.UiHintTypeSerializer;

public class Rubricator {
	@SerializedName(value = "items")
	public List<Rubric> rubrics;

	public static Rubricator fromJson(String serializedContent){
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Rubric.UiHintType.class, new RubricUiHintDeserializer());
		gsonBuilder.registerTypeAdapter(RubricOption.RubricOptionType.class, new RubricOptionTypeDeserializer());
		final Gson gson = gsonBuilder.create();
		return gson.fromJson(serializedContent, Rubricator.class);
	}

	public Rubric getFirstRubricByHint(Rubric.UiHintType hint){
		// Returns null when no rubric has the hint; rubrics must be non-null here, which it is not
		// when the JSON has no "items" key.
		for(Rubric rubric : rubrics){
			if(rubric.uiHint == hint){
				return rubric;
			}
		}
		return null;
	}

	public Rubric getSearchRubric(){
		return getFirstRubricByHint(Rubric.UiHintType.SEARCH);
	}

    public String toJson() {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Rubric.UiHintType.class, new UiHintTypeSerializer());
        gsonBuilder.registerTypeAdapter(RubricOption.RubricOptionType.class, new RubricOptionTypeSerializer());
        final Gson gson = gsonBuilder.create();
        return gson.toJson(this);
    }
}
