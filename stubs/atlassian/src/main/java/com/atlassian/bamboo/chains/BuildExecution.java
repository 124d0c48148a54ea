/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.v2.build.BuildContext;

public class BuildExecution {

    private final BuildContext buildContext;

    public BuildExecution(final BuildContext buildContext) {
        this.buildContext = buildContext;
    }

    public BuildContext getBuildContext() {
        return buildContext;
    }
}
