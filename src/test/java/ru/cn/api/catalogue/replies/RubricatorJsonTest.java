package ru.cn.api.catalogue.replies;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The provider hands the rubric tree to the screens as Rubricator.toJson(), and they read it with
 * Rubricator.fromJson(): the numeric ui_hint and option type must survive the trip.
 */
public class RubricatorJsonTest {

    @Test
    public void rubricTreeSurvivesTheProviderHandOver() {
        String reply = "{\"items\":[{\"id\":5,\"title\":\"Top\",\"ui_hint\":4,\"options\":[{\"id\":7,\"type\":0,"
                + "\"values\":[{\"value\":\"day\",\"title\":\"Day\"},"
                + "{\"value\":\"week\",\"title\":\"Week\",\"selected_by_default\":true}]}]}]}";

        String handedOver = Rubricator.fromJson(reply).toJson();
        Rubricator read = Rubricator.fromJson(handedOver);

        Rubric top = read.getFirstRubricByHint(Rubric.UiHintType.TOP);
        assertEquals(5, top.id);
        assertEquals(RubricOption.RubricOptionType.SWITCH, top.options.get(0).type);
        assertEquals("week", top.defaultFilter().get(7));
    }
}
