/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.variable;

public enum VariableType {
    GLOBAL, PLAN, MANUAL
}
