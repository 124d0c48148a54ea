/*
 * Stand-in for the Jenkins plain credentials plugin: a plain stand-in with the members this project calls.
 */
package org.jenkinsci.plugins.plaincredentials.impl;

import com.cloudbees.plugins.credentials.Credentials;

import hudson.util.Secret;

/**
 * A secret text credential.
 */
public class StringCredentialsImpl implements Credentials {

    private final String id;

    private final Secret secret;

    public StringCredentialsImpl(final String id, final Secret secret) {
        this.id = id;
        this.secret = secret;
    }

    @Override
    public String getId() {
        return id;
    }

    public Secret getSecret() {
        return secret;
    }
}
