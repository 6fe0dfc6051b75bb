/*
 * Gson model of a contractor: ids, names, office URL, images, supported office idioms and partner
 * tags. getImage picks an image by profile type, and isPartner checks for the "payment" tag.
 */
package ru.cn.api.registry.replies;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Contractor
{
    @SerializedName("contractorId")
    public long contractorId;
    @SerializedName("brandName")
    public String brandName;
    @SerializedName("name")
    public String name;
    @SerializedName("privateOfficeURL")
    public String privateOfficeURL;
    @SerializedName("images")
    private List<ContractorImage> images = new ArrayList<>();

	@SerializedName("supportedOfficeIdioms")
	public List<SupportedOfficeIdioms> supportedOfficeIdioms = new ArrayList<>();

	/**
	 * Each idiom carries a fixed number, WEB 0, TV 1 and MOBILE 2, which getValue exposes for
	 * matching when decoding.
	 */
	public enum SupportedOfficeIdioms
	{
		WEB(0),
		TV(1),
		MOBILE(2);

		private int value;

		SupportedOfficeIdioms(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

    @SerializedName("partnerTags")
    private List<String> partnerTags = new ArrayList<>();

    public ContractorImage getImage(ContractorImage.ProfileType profileType)
    {
        // A null or empty image list gives null, as does a list with no image of that profile
        // type. Otherwise the first matching image is returned.
        if(images == null || images.isEmpty())
            return null;

        for(ContractorImage image : images)
            if(image.getProfileType() == profileType)
                return image;

        return null;
    }

    public boolean isPartner()
    {
        // True only when the tag list exists and contains the exact string "payment".
        return partnerTags != null && partnerTags.size() > 0 && partnerTags.contains("payment");
    }
}
