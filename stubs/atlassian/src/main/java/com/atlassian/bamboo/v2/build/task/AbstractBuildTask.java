/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.v2.build.task;

import com.atlassian.bamboo.v2.build.BuildContext;

public abstract class AbstractBuildTask implements BuildTask {

    protected BuildContext buildContext;

    @Override
    public void init(final BuildContext buildContext) {
        this.buildContext = buildContext;
    }
}
