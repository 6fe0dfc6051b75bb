/*
 * Gson deserializer that turns a JSON integer into the ContractorImage ProfileType constant with
 * the same getValue number.
 */
package ru.cn.api.registry.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.cn.api.registry.replies.ContractorImage.ProfileType;

public class ImageProfileTypeDeserializer implements JsonDeserializer<ProfileType>
{
	@Override
	public ProfileType deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException
	{
		// Constants are scanned in declaration order, and the first one whose value equals the
		// element's int wins.
		for (ProfileType profileType : ProfileType.values())
		{
			if (profileType.getValue() == jsonElement.getAsInt())
				return profileType;
		}
		// An unmatched number gives null, and getImage then finds no image for that entry.
		return null;
	}
}
