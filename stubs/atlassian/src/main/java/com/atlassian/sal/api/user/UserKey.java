/*
 * Stand-in for SAL: a plain stand-in with the members this project calls.
 */
package com.atlassian.sal.api.user;

/**
 * The key of a user.
 */
public class UserKey {

    public UserKey(final String key) {
        // the stand-in has one user, so the key is not kept
    }
}
