/*
 * Stand-in for the Jenkins credentials plugin: a plain stand-in with the members this project calls.
 */
package com.cloudbees.plugins.credentials.common;

import com.cloudbees.plugins.credentials.Credentials;
import com.cloudbees.plugins.credentials.CredentialsMatcher;
import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.domains.DomainRequirement;

import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.security.ACL;
import hudson.util.ListBoxModel;

import java.util.List;

import jenkins.model.Jenkins;

/**
 * A drop-down list of credentials ids.
 */
public class StandardListBoxModel extends ListBoxModel {

    public StandardListBoxModel includeEmptyValue() {
        add("- none -", "");
        return this;
    }

    public StandardListBoxModel includeCurrentValue(final String value) {
        // Adds the value even when it is already listed, unlike the plugin, which then leaves the
        // list as it is.
        add(value, value);
        return this;
    }

    public <C extends Credentials> StandardListBoxModel includeMatchingAs(final ACL authentication,
            final ItemGroup context, final Class<C> type, final List<DomainRequirement> requirements,
            final CredentialsMatcher matcher) {
        CredentialsMatchers.filter(CredentialsProvider.lookupCredentials(type, context, authentication, requirements),
                matcher).forEach(credentials -> add(credentials.getId(), credentials.getId()));
        return this;
    }

    /**
     * An item sees the credentials stored in Jenkins itself.
     */
    public <C extends Credentials> StandardListBoxModel includeMatchingAs(final ACL authentication,
            final Item context, final Class<C> type, final List<DomainRequirement> requirements,
            final CredentialsMatcher matcher) {
        return includeMatchingAs(authentication, Jenkins.get(), type, requirements, matcher);
    }
}
