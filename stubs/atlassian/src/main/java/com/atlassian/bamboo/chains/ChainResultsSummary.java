/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.chains;

/**
 * The results of a finished chain.
 */
public class ChainResultsSummary {
}
