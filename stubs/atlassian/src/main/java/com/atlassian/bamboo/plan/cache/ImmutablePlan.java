/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.plan.cache;

import com.atlassian.bamboo.build.BuildDefinition;

public interface ImmutablePlan {

    String getKey();

    String getName();

    BuildDefinition getBuildDefinition();
}
