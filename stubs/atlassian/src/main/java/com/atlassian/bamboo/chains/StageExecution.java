/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.chains;

import java.util.List;

public class StageExecution {

    private final List<BuildExecution> builds;

    public StageExecution(final List<BuildExecution> builds) {
        this.builds = builds;
    }

    public List<BuildExecution> getBuilds() {
        return builds;
    }
}
