/*
 * Stores the value and message at construction; validate checks the stored value on each call.
 */
package ru.cn.utils.validation;

/**
 * Passes a value that holds more than white space.
 */
public class NotEmptyValidator implements Validator {
    private final String validationValue;
    private final String description;

    public NotEmptyValidator(String validationValue, String errorDescription) {
        this.validationValue = validationValue;
        this.description = errorDescription;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean validate() {
        // Null, "" and "   " fail, while " a " passes. trim also drops tabs and newlines.
        return validationValue != null && validationValue.trim().length() > 0;
    }
}
