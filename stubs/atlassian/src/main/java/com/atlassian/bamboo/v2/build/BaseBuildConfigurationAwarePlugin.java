/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.error.SimpleErrorCollection;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;

public abstract class BaseBuildConfigurationAwarePlugin {

    public ErrorCollection validate(final BuildConfiguration buildConfiguration) {
        return new SimpleErrorCollection();
    }

    public void prepareConfigObject(final BuildConfiguration buildConfiguration) {
        // nothing to prepare in the base
    }
}
