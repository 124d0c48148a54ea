/*
 * Stand-in for the Jenkins credentials plugin: a plain stand-in with the members this project calls.
 */
package com.cloudbees.plugins.credentials.domains;

import java.util.Collections;
import java.util.List;

public final class URIRequirementBuilder {

    private URIRequirementBuilder() {
    }

    public static URIRequirementBuilder fromUri(final String uri) {
        return new URIRequirementBuilder();
    }

    /**
     * Credentials here are not limited to domains, so there is nothing to require.
     */
    public List<DomainRequirement> build() {
        return Collections.emptyList();
    }
}
