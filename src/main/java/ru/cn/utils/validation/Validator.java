package ru.cn.utils.validation;

/**
 * A check of one input; getDescription tells the user what is wrong when validate fails.
 */
public interface Validator {
    String getDescription();

    boolean validate();
}
