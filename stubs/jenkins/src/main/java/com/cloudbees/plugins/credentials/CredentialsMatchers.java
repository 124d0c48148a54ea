/*
 * Stand-in for the Jenkins credentials plugin: a plain stand-in with the members this project calls.
 */
package com.cloudbees.plugins.credentials;

import java.util.List;
import java.util.stream.Collectors;

public final class CredentialsMatchers {

    private CredentialsMatchers() {
    }

    public static CredentialsMatcher always() {
        return credentials -> true;
    }

    public static CredentialsMatcher withId(final String id) {
        return credentials -> credentials.getId().equals(id);
    }

    public static <C extends Credentials> List<C> filter(final List<C> credentials, final CredentialsMatcher matcher) {
        return credentials.stream().filter(matcher::matches).collect(Collectors.toList());
    }
}
