/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.tasks;

import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;

import java.io.IOException;
import java.util.Map;

/**
 * Wraps a freestyle build: set up before its steps, torn down after them.
 */
public abstract class BuildWrapper {

    public abstract Environment setUp(AbstractBuild build, Launcher launcher, BuildListener listener)
            throws IOException, InterruptedException;

    /**
     * What a wrapper adds to the build while it runs.
     */
    public abstract static class Environment {

        protected Environment(final BuildWrapper wrapper) {
        }

        public void buildEnvVars(final Map<String, String> env) {
            // nothing to add in the base
        }

        public boolean tearDown(final AbstractBuild build, final BuildListener listener)
                throws IOException, InterruptedException {
            return true;
        }
    }
}
