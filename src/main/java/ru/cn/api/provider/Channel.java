/*
 * Holds one channel's id, title, number, flags and group, plus the media locations it can be
 * played from, which callers append one by one and may then deduplicate.
 */
package ru.cn.api.provider;

import java.util.ArrayList;
import java.util.List;

import ru.cn.api.iptv.MediaLocation;

public class Channel {
    public long cnId = 0;
    public String title;
    public int number = 0;
    public boolean isPornoChannel = false;
    public boolean isIntersectionChannel = false;
    public String groupTitle = null;
    public List<MediaLocation> locations = new ArrayList<>();

    public void addLocation(MediaLocation location) {
        locations.add(location);
    }

    /**
     * Keeps the first location for each distinct mLocation (compared with equals) in original
     * order, e.g. A(x), B(y), C(x) becomes A(x), B(y); the field is replaced by a new list, so
     * earlier references to it keep the old contents.
     */
    public void deleteDoubles() {
        List<MediaLocation> newList = new ArrayList<>();
        for (int i = 0; i < locations.size(); i++) {
            boolean contains = false;
            MediaLocation location = locations.get(i);
            for (int j = 0; j < newList.size(); j++) {
                if (location.mLocation.equals(newList.get(j).mLocation)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                newList.add(location);
            }
        }
        locations = newList;
    }
}
