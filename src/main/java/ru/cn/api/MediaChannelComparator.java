package ru.cn.api;

import java.util.Comparator;

import ru.cn.api.iptv.MediaLocation;

/**
 * Orders a channel's locations so that the preferred one comes first: the own contractor's
 * locations, then those of the current territory, then accessible before denied ones. Equal
 * locations keep their order (the sort is stable).
 */
public class MediaChannelComparator implements Comparator<MediaLocation> {
    private final long contractorId;
    private final long territoryId;

    public MediaChannelComparator(long contractorId, long territoryId) {
        this.contractorId = contractorId;
        this.territoryId = territoryId;
    }

    @Override
    public int compare(MediaLocation a, MediaLocation b) {
        int result = Boolean.compare(b.contractorId == contractorId, a.contractorId == contractorId);
        if (result == 0) {
            result = Boolean.compare(b.territoryId == territoryId, a.territoryId == territoryId);
        }
        if (result == 0) {
            result = Boolean.compare(a.mAccess == MediaLocation.Access.denied, b.mAccess == MediaLocation.Access.denied);
        }
        return result;
    }
}
