/*
 * Stand-in for the Jenkins pipeline step API: a plain stand-in with the members this project calls.
 */
package org.jenkinsci.plugins.workflow.steps;

import hudson.EnvVars;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a running step sees: the run, listener, launcher, workspace and environment, the body it
 * wraps, and how it ended.
 */
public class StepContext {

    private final Map<Class<?>, Object> values = new LinkedHashMap<>();

    private final Body body;

    private Object result;

    private Throwable failure;

    public StepContext(final Map<Class<?>, Object> values, final Body body) {
        this.values.putAll(values);
        this.body = body;
    }

    /**
     * The environment is the base one with the context's EnvironmentExpander applied.
     */
    public <T> T get(final Class<T> type) throws IOException, InterruptedException {
        if (type == EnvVars.class) {
            final EnvVars env = new EnvVars((EnvVars) values.get(EnvVars.class));
            final EnvironmentExpander expander = (EnvironmentExpander) values.get(EnvironmentExpander.class);
            if (expander != null) {
                expander.expand(env);
            }
            return type.cast(env);
        }
        return type.cast(values.get(type));
    }

    /**
     * A context with the same values for a step that runs inside this one's body.
     */
    public StepContext child(final Body body) {
        return new StepContext(values, body);
    }

    public BodyInvoker newBodyInvoker() {
        return new BodyInvoker(this);
    }

    public void onSuccess(final Object result) {
        this.result = result;
    }

    public void onFailure(final Throwable failure) {
        this.failure = failure;
    }

    public Object getResult() {
        return result;
    }

    public Throwable getFailure() {
        return failure;
    }

    StepContext bodyContext(final Map<Class<?>, Object> overrides) {
        final Map<Class<?>, Object> merged = new LinkedHashMap<>(values);
        merged.putAll(overrides);
        return new StepContext(merged, null);
    }

    Body getBody() {
        return body;
    }

    /**
     * The block a step wraps; it runs its own steps in the context it is given.
     */
    public interface Body {

        void run(StepContext context) throws Exception;
    }
}
