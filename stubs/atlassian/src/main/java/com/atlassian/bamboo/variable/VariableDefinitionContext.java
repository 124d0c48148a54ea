/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.variable;

public class VariableDefinitionContext {

    private final String value;

    private final VariableType variableType;

    public VariableDefinitionContext(final String value, final VariableType variableType) {
        this.value = value;
        this.variableType = variableType;
    }

    public String getValue() {
        return value;
    }

    public VariableType getVariableType() {
        return variableType;
    }
}
