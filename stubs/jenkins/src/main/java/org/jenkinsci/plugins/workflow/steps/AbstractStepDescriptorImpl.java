/*
 * Stand-in for the Jenkins pipeline step API: a plain stand-in with the members this project calls.
 */
package org.jenkinsci.plugins.workflow.steps;

import hudson.model.Descriptor;

/**
 * Describes a pipeline step and the class of its execution.
 */
public abstract class AbstractStepDescriptorImpl extends Descriptor<AbstractStepImpl> {

    private final transient Class<? extends StepExecution> executionType;

    protected AbstractStepDescriptorImpl(final Class<? extends StepExecution> executionType) {
        super();
        this.executionType = executionType;
    }

    public Class<? extends StepExecution> getExecutionType() {
        return executionType;
    }

    public abstract String getFunctionName();

    public boolean takesImplicitBlockArgument() {
        return false;
    }

    public boolean isAdvanced() {
        return false;
    }
}
