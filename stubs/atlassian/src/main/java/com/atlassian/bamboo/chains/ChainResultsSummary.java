/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.chains;

/**
 * The results of a finished chain.
 */
public class ChainResultsSummary {

    private final boolean failed;

    public ChainResultsSummary() {
        this(false);
    }

    public ChainResultsSummary(final boolean failed) {
        this.failed = failed;
    }

    public boolean isFailed() {
        return failed;
    }
}
