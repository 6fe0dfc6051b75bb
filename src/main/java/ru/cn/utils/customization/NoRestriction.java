package ru.cn.utils.customization;

/**
 * The restrictions without a firmware configuration: every feature is allowed.
 */
public class NoRestriction {

    public boolean allows(String key) {
        return true;
    }
}
