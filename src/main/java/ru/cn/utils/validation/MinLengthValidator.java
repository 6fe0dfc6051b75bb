/*
 * Checks that a string fixed at construction has at least minLength characters, and gives a fixed
 * error description.
 */
package ru.cn.utils.validation;

public class MinLengthValidator implements Validator {
    private final String validationValue;
    private final int minLength;
    private final String description;

    public MinLengthValidator(String validationValue, int minLength, String errorDescription) {
        this.validationValue = validationValue;
        this.minLength = minLength;
        this.description = errorDescription;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean validate() {
        // Null always fails. Example: "abc" passes with minLength 3 and fails with 4; length
        // counts UTF-16 units.
        return validationValue != null && validationValue.length() >= minLength;
    }
}
