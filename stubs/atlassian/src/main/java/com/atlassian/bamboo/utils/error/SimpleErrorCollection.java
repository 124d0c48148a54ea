/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.utils.error;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleErrorCollection implements ErrorCollection {

    private final Map<String, String> errors = new LinkedHashMap<>();

    @Override
    public void addError(final String field, final String message) {
        errors.put(field, message);
    }

    @Override
    public Map<String, String> getErrors() {
        return errors;
    }
}
