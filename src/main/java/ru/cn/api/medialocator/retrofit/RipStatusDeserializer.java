/*
 * Gson deserializer that turns a JSON integer into the RipStatus constant whose getValue equals
 * it.
 */
package ru.cn.api.medialocator.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.cn.api.medialocator.replies.Rip.RipStatus;

public class RipStatusDeserializer implements JsonDeserializer<RipStatus>
{
	@Override
	public RipStatus deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException
	{
		// A linear scan over the constants returns the first match, so a duplicated value resolves
		// to the earlier constant.
		for (RipStatus ripStatus : RipStatus.values())
		{
			if (ripStatus.getValue() == jsonElement.getAsInt())
				return ripStatus;
		}
		// A number that matches no constant gives a null field instead of a parse error.
		return null;
	}
}
