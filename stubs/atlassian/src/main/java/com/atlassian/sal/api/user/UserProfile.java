/*
 * Stand-in for SAL: a plain stand-in with the members this project calls.
 */
package com.atlassian.sal.api.user;

public class UserProfile {

    private final UserKey userKey;

    public UserProfile(final UserKey userKey) {
        this.userKey = userKey;
    }

    public UserKey getUserKey() {
        return userKey;
    }
}
