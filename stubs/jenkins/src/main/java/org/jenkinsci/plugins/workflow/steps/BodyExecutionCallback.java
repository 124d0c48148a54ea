/*
 * Stand-in for the Jenkins pipeline step API: a plain stand-in with the members this project calls.
 */
package org.jenkinsci.plugins.workflow.steps;

import java.io.Serializable;

/**
 * Told how a step's body ended.
 */
public abstract class BodyExecutionCallback implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void onSuccess(StepContext context, Object result);

    public abstract void onFailure(StepContext context, Throwable cause);

    /**
     * Runs finished, then ends the step as the body ended.
     */
    public abstract static class TailCall extends BodyExecutionCallback {

        private static final long serialVersionUID = 1L;

        protected abstract void finished(StepContext context) throws Exception;

        @Override
        public final void onSuccess(final StepContext context, final Object result) {
            try {
                finished(context);
            } catch (Exception e) {
                context.onFailure(e);
                return;
            }
            context.onSuccess(result);
        }

        @Override
        public final void onFailure(final StepContext context, final Throwable cause) {
            try {
                finished(context);
            } catch (Exception e) {
                cause.addSuppressed(e);
            }
            context.onFailure(cause);
        }
    }
}
