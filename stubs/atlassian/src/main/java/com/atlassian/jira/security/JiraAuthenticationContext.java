/*
 * Stand-in for Jira: a plain stand-in with the members this project calls.
 */
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public class JiraAuthenticationContext {

    private volatile ApplicationUser loggedInUser;

    public ApplicationUser getLoggedInUser() {
        return loggedInUser;
    }

    public void setLoggedInUser(final ApplicationUser user) {
        this.loggedInUser = user;
    }
}
