/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

import hudson.EnvVars;

import java.io.IOException;

/**
 * Adds variables to the environment of every build.
 */
public abstract class EnvironmentContributor {

    public void buildEnvironmentFor(final Run r, final EnvVars env, final TaskListener listener)
            throws IOException, InterruptedException {
        // nothing to add in the base
    }
}
