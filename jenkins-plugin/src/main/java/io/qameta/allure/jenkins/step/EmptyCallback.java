/*
 * Tail callback for a step body whose finish hook does nothing, so no work follows the body.
 */
package io.qameta.allure.jenkins.step;

import org.jenkinsci.plugins.workflow.steps.BodyExecutionCallback;
import org.jenkinsci.plugins.workflow.steps.StepContext;

public class EmptyCallback extends BodyExecutionCallback.TailCall {
    @Override
    protected void finished(final StepContext context) {
        //do nothing
    }
}
