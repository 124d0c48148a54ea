/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.utils.error;

import java.util.Map;

public interface ErrorCollection {

    void addError(String field, String message);

    Map<String, String> getErrors();
}
