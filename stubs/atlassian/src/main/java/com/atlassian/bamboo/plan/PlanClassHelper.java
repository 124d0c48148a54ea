/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.plan;

import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;

public final class PlanClassHelper {

    private PlanClassHelper() {
    }

    public static boolean isTopLevelPlan(final ImmutablePlan plan) {
        return plan instanceof ImmutableChain;
    }

    public static boolean isJob(final ImmutablePlan plan) {
        return !isTopLevelPlan(plan);
    }
}
