/*
 * Stand-in for the Jenkins pipeline step API: a plain stand-in with the members this project calls.
 */
package org.jenkinsci.plugins.workflow.steps;

/**
 * A step that runs to its end and gives a result; the stand-in runs it at once.
 */
public abstract class AbstractSynchronousNonBlockingStepExecution<T> extends AbstractStepExecutionImpl {

    private static final long serialVersionUID = 1L;

    protected abstract T run() throws Exception;

    @Override
    public final boolean start() {
        try {
            getContext().onSuccess(run());
        } catch (Exception e) {
            getContext().onFailure(e);
        }
        return true;
    }
}
