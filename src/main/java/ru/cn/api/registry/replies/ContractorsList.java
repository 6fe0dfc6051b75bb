package ru.cn.api.registry.replies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the registry's contractors.json. Wire format chosen: {"contractors":[Contractor]}.
 */
public class ContractorsList {
    @SerializedName("contractors")
    public List<Contractor> contractors;
}
