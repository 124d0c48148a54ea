/*
 * Stand-in for the Jenkins pipeline job: a plain stand-in with the members this project calls.
 */
package org.jenkinsci.plugins.workflow.job;

import hudson.model.Run;

import java.io.File;
import java.util.Map;

/**
 * A pipeline build.
 */
public class WorkflowRun extends Run<WorkflowJob, WorkflowRun> {

    public WorkflowRun(final WorkflowJob parent, final int number, final File rootDir,
                       final Map<String, String> environment) {
        super(parent, number, rootDir, environment);
    }
}
