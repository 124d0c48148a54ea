/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.plan;

import com.atlassian.bamboo.plan.cache.ImmutablePlan;

public interface Plan extends ImmutablePlan {
}
