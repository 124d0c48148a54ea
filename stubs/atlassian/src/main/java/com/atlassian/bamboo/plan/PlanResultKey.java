/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.plan;

public class PlanResultKey {

    private final String key;

    public PlanResultKey(final String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
