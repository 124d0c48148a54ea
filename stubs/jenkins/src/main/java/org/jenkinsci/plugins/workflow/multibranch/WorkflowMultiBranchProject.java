/*
 * Stand-in for the Jenkins multibranch pipeline: a plain stand-in with the members this project calls.
 */
package org.jenkinsci.plugins.workflow.multibranch;

import hudson.model.ItemGroup;

/**
 * A multibranch pipeline project: one pipeline job per branch.
 */
public class WorkflowMultiBranchProject implements ItemGroup<Object> {

    private final String displayName;

    public WorkflowMultiBranchProject(final String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
