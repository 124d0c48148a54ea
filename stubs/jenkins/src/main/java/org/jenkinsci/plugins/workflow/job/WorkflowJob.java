/*
 * Stand-in for the Jenkins pipeline job: a plain stand-in with the members this project calls.
 */
package org.jenkinsci.plugins.workflow.job;

import hudson.model.ItemGroup;
import hudson.model.Job;

public class WorkflowJob extends Job<WorkflowJob, WorkflowRun> {

    public WorkflowJob(final ItemGroup<?> parent, final String name) {
        super(parent, name);
    }
}
