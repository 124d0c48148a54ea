/*
 * Stand-in for SAL: a plain stand-in with the members this project calls.
 */
package com.atlassian.sal.api.user;

public class UserKey {

    private final String key;

    public UserKey(final String key) {
        this.key = key;
    }

    public String getStringValue() {
        return key;
    }
}
