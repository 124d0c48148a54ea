/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

import hudson.FilePath;

import java.io.File;
import java.util.Map;

/**
 * A freestyle build, run in a workspace.
 */
public class AbstractBuild<P extends AbstractProject<?, ?>, R extends AbstractBuild<?, ?>> extends Run<P, R> {

    private final FilePath workspace;

    public AbstractBuild(final P parent, final int number, final File rootDir, final Map<String, String> environment,
                         final FilePath workspace) {
        super(parent, number, rootDir, environment);
        this.workspace = workspace;
    }

    public FilePath getWorkspace() {
        return workspace;
    }
}
