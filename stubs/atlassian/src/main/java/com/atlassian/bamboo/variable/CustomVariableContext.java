/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.variable;

import java.util.HashMap;
import java.util.Map;

/**
 * The variables of the chain being started.
 */
public class CustomVariableContext {

    private final Map<String, VariableDefinitionContext> variableContexts = new HashMap<>();

    public Map<String, VariableDefinitionContext> getVariableContexts() {
        return variableContexts;
    }
}
