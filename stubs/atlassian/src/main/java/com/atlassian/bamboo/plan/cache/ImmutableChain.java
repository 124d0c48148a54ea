/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.plan.cache;

import com.atlassian.bamboo.build.BuildDefinition;

/**
 * A top-level plan; a branch plan has its master.
 */
public class ImmutableChain implements ImmutablePlan {

    private final String key;

    private final String name;

    private final BuildDefinition buildDefinition = new BuildDefinition();

    private final ImmutableChain master;

    public ImmutableChain(final String key, final String name, final ImmutableChain master) {
        this.key = key;
        this.name = name;
        this.master = master;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public BuildDefinition getBuildDefinition() {
        return buildDefinition;
    }

    public ImmutableChain getMaster() {
        return master;
    }
}
