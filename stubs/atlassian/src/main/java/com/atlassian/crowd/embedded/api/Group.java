/*
 * Stand-in for Crowd: a plain stand-in with the members this project calls.
 */
package com.atlassian.crowd.embedded.api;

public class Group {

    private final String name;

    public Group(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
