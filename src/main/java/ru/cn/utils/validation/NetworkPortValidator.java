/*
 * Stores the value and message at construction; validate parses that stored value each time it is
 * called.
 */
package ru.cn.utils.validation;

/**
 * Passes a decimal network port, 1 to 65535.
 */
public class NetworkPortValidator implements Validator {
    private final String validationValue;
    private final String description;

    public NetworkPortValidator(String validationValue, String errorDescription) {
        this.validationValue = validationValue;
        this.description = errorDescription;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean validate() {
        try {
            int port = Integer.parseInt(validationValue);
            // For example, "8080" passes, while "0" and "65536" fail. Null, " 80" and "80a" throw
            // NumberFormatException and fail.
            return port > 0 && port <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
