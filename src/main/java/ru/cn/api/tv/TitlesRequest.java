/*
 * Carries a list of titles as the JSON body of a POST request.
 */
package ru.cn.api.tv;

import java.util.List;

@SuppressWarnings({"PublicField", "WeakerAccess"})
public class TitlesRequest {
    public List<String> titles;

    public TitlesRequest(List<String> titles) {
        this.titles = titles;
    }
}
