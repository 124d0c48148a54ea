/*
 * Stand-in for the Jenkins pipeline step API: a plain stand-in with the members this project calls.
 */
package org.jenkinsci.plugins.workflow.steps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs a step's body with the given context values, then hands the outcome to the callback.
 */
public class BodyInvoker {

    private final StepContext context;

    private final Map<Class<?>, Object> overrides = new LinkedHashMap<>();

    private BodyExecutionCallback callback;

    BodyInvoker(final StepContext context) {
        this.context = context;
    }

    public BodyInvoker withContext(final Object value) {
        overrides.put(value instanceof EnvironmentExpander ? EnvironmentExpander.class : value.getClass(), value);
        return this;
    }

    public BodyInvoker withCallback(final BodyExecutionCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Without a callback the body runs and the step is not ended.
     */
    public void start() {
        final StepContext bodyContext = context.bodyContext(overrides);
        try {
            if (context.getBody() != null) {
                context.getBody().run(bodyContext);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(context, e);
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess(context, null);
        }
    }
}
