/*
 * Environment expander that applies a fixed map, given at construction, over a step's environment
 * each time expand runs.
 */
package io.qameta.allure.jenkins.step;

import hudson.EnvVars;

import java.util.Map;

import org.jenkinsci.plugins.workflow.steps.EnvironmentExpander;

public class OverriddenEnvironment extends EnvironmentExpander {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> overridden;

    public OverriddenEnvironment(final Map<String, String> overridden) {
        this.overridden = overridden;
    }

    @Override
    public void expand(final EnvVars env) {
        // Keys in the map replace any existing values of the same name.
        env.overrideAll(overridden);
    }
}
