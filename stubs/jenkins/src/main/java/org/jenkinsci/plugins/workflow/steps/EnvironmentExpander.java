/*
 * Stand-in for the Jenkins pipeline step API: a plain stand-in with the members this project calls.
 */
package org.jenkinsci.plugins.workflow.steps;

import hudson.EnvVars;

import java.io.IOException;
import java.io.Serializable;

/**
 * Changes the environment a step's body sees.
 */
public abstract class EnvironmentExpander implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void expand(EnvVars env) throws IOException, InterruptedException;

    /**
     * The original expansion first, then the subsequent one; either may be null.
     */
    public static EnvironmentExpander merge(final EnvironmentExpander original, final EnvironmentExpander subsequent) {
        return new EnvironmentExpander() {
            private static final long serialVersionUID = 1L;

            @Override
            public void expand(final EnvVars env) throws IOException, InterruptedException {
                if (original != null) {
                    original.expand(env);
                }
                if (subsequent != null) {
                    subsequent.expand(env);
                }
            }
        };
    }
}
