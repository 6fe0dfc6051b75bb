package ru.cn.api.userdata.replies;

import java.util.List;

/**
 * One page of a user data list, built by ElementsDeserializer from
 * {"elements":[Element],"total_count":int,"items_skipped":int}.
 */
public class ElementsReply<T> {
    public List<Element<T>> elements;
    public int total_count;
    public int item_skipped;
}
