/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.variable;

import java.util.HashMap;
import java.util.Map;

public class VariableContext {

    private final Map<String, VariableDefinitionContext> effectiveVariables = new HashMap<>();

    public Map<String, VariableDefinitionContext> getEffectiveVariables() {
        return effectiveVariables;
    }
}
