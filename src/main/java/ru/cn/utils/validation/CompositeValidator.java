/*
 * Combines validators so that the first failing one, in constructor order, decides the result and
 * supplies the error text.
 */
package ru.cn.utils.validation;

import java.util.Arrays;
import java.util.List;

public class CompositeValidator implements Validator {
    private final List<Validator> validators;
    private String description;

    /**
     * With no validators, validate always returns true.
     */
    public CompositeValidator(Validator... validators) {

        this.validators = Arrays.asList(validators);
    }

    @Override
    public String getDescription() {
        // Null until some validate call fails; a later successful call does not clear it.
        return description;
    }

    @Override
    public boolean validate() {
        for (Validator validator : validators) {
            if (!validator.validate()) {
                description = validator.getDescription();
                return false;
            }
        }
        return true;
    }
}
