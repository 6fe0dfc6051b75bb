package ru.cn.api.registry.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.cn.api.registry.replies.Contractor.SupportedOfficeIdioms;

/**
 * Gson deserializer that maps a JSON integer to the SupportedOfficeIdioms constant with the same
 * value, so a 1 gives TV.
 */
public class SupportedOfficeIdiomsDeserializer implements JsonDeserializer<SupportedOfficeIdioms>
{
	@Override
	public SupportedOfficeIdioms deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException
	{
		// A linear scan returns the first constant whose getValue equals the element read as an
		// int.
		for (SupportedOfficeIdioms soIdiom  : SupportedOfficeIdioms.values())
		{
			if(soIdiom.getValue() == jsonElement.getAsInt())
				return soIdiom;
		}
		// Numbers outside 0 to 2 give null, so a list of idioms can hold null entries.
		return null;
	}
}
