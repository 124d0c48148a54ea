/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package jenkins.util;

import hudson.model.BuildListener;
import hudson.model.TaskListener;

import java.io.PrintStream;

public class BuildListenerAdapter implements BuildListener {

    private final TaskListener listener;

    public BuildListenerAdapter(final TaskListener listener) {
        this.listener = listener;
    }

    @Override
    public PrintStream getLogger() {
        return listener.getLogger();
    }
}
