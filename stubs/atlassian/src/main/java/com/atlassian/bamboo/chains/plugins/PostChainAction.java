/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.chains.plugins;

import com.atlassian.bamboo.chains.ChainExecution;
import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.plan.cache.ImmutableChain;

public interface PostChainAction {

    void execute(ImmutableChain chain, ChainResultsSummary chainResultsSummary, ChainExecution chainExecution);
}
