/*
 * Gson deserializer that maps a JSON integer to the StreamingType constant with the same getValue
 * number.
 */
package ru.cn.api.medialocator.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.cn.api.medialocator.replies.Rip.StreamingType;

public class StreamingTypeDeserializer implements JsonDeserializer<StreamingType>
{
	@Override
	public StreamingType deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException
	{
		// The element is read as an int on each pass, and the first constant whose value matches
		// is returned.
		for (StreamingType streamingType : StreamingType.values())
		{
			if(streamingType.getValue() == jsonElement.getAsInt())
				return streamingType;
		}
		// Unknown numbers become null instead of throwing, so readers of the field must expect
		// null.
		return null;
	}
}
