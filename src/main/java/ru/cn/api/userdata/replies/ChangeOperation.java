package ru.cn.api.userdata.replies;

/**
 * What a change does to an element; sent in lower case by ChangeOperationSerializer.
 */
public enum ChangeOperation {
    ADD,
    REPLACE
}
