/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.chains.plugins;

import com.atlassian.bamboo.chains.ChainExecution;
import com.atlassian.bamboo.plan.cache.ImmutableChain;

public interface PreChainAction {

    void execute(ImmutableChain chain, ChainExecution chainExecution);
}
