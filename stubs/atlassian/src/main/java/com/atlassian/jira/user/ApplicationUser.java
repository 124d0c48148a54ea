/*
 * Stand-in for Jira: a plain stand-in with the members this project calls.
 */
package com.atlassian.jira.user;

public class ApplicationUser {

    private final String name;

    public ApplicationUser(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
