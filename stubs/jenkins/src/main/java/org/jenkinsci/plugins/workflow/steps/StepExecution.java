/*
 * Stand-in for the Jenkins pipeline step API: a plain stand-in with the members this project calls.
 */
package org.jenkinsci.plugins.workflow.steps;

import java.io.Serializable;

/**
 * A step while it runs.
 */
public abstract class StepExecution implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient StepContext context;

    public StepContext getContext() {
        return context;
    }

    void setContext(final StepContext context) {
        this.context = context;
    }

    /**
     * True when the step ended within start; false when its context is ended later.
     */
    public abstract boolean start() throws Exception;

    public void stop(final Throwable cause) throws Exception {
        getContext().onFailure(cause);
    }
}
