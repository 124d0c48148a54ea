/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.plan.configuration;

/**
 * A plugin that adds fields to a plan's or a job's configuration.
 */
public interface MiscellaneousPlanConfigurationPlugin {
}
