/*
 * Checks that MediaChannelComparator sorts media locations by the given contractor first, then by
 * the given territory, then by access. The helper builds each location by setting its public
 * fields directly.
 */
package ru.cn.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.cn.api.iptv.MediaLocation;

public class MediaChannelComparatorTest {

    private static MediaLocation location(String url, long contractorId, long territoryId, MediaLocation.Access access) {
        MediaLocation location = new MediaLocation(url);
        location.contractorId = contractorId;
        location.territoryId = territoryId;
        location.mAccess = access;
        return location;
    }

    @Test
    public void ownContractorThenTerritoryThenAccessComeFirst() {
        List<MediaLocation> locations = new ArrayList<>();
        locations.add(location("http://a/5", 9, 8, MediaLocation.Access.allowed));
        locations.add(location("http://a/4", 9, 1, MediaLocation.Access.denied));
        locations.add(location("http://a/3", 9, 1, MediaLocation.Access.allowed));
        locations.add(location("http://a/2", 2, 8, MediaLocation.Access.allowed));
        locations.add(location("http://a/1", 2, 1, MediaLocation.Access.denied));
        locations.add(location("http://a/6", 9, 8, MediaLocation.Access.pending));

        // With contractor 2 and territory 1 preferred, a/1 (2, 1, denied) comes before a/2 (2, 8,
        // allowed), so territory outranks access. Among contractor 9, a/3 beats a/4 on access, and
        // within territory 8, a/5 (allowed) comes before a/6 (pending).
        Collections.sort(locations, new MediaChannelComparator(2, 1));

        String[] expected = {"http://a/1", "http://a/2", "http://a/3", "http://a/4", "http://a/5", "http://a/6"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], locations.get(i).mLocation);
        }
    }
}
