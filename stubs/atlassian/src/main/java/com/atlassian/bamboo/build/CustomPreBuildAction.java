/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.v2.build.task.BuildTask;

/**
 * Runs on the agent before a job's tasks.
 */
public interface CustomPreBuildAction extends BuildTask {
}
