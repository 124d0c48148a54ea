/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

import hudson.EnvVars;

import jenkins.model.ArtifactManager;
import jenkins.model.Jenkins;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * One build of a job, with its actions, its base environment and its folder.
 */
public class Run<J extends Job<?, ?>, R extends Run<?, ?>> extends Actionable {

    private final J parent;

    private final int number;

    private final File rootDir;

    private final Map<String, String> environment;

    public Run(final J parent, final int number, final File rootDir, final Map<String, String> environment) {
        this.parent = parent;
        this.number = number;
        this.rootDir = rootDir;
        this.environment = environment;
    }

    public J getParent() {
        return parent;
    }

    public String getDisplayName() {
        return "#" + number;
    }

    public String getExternalizableId() {
        return parent.getFullName() + "#" + number;
    }

    public String getUrl() {
        return parent.getUrl() + number + "/";
    }

    public File getRootDir() {
        return rootDir;
    }

    /**
     * The base environment, then what every registered EnvironmentContributor adds.
     */
    public EnvVars getEnvironment(final TaskListener listener) throws IOException, InterruptedException {
        final EnvVars env = new EnvVars(environment);
        for (EnvironmentContributor contributor : Jenkins.get().getExtensionList(EnvironmentContributor.class)) {
            contributor.buildEnvironmentFor(this, env, listener);
        }
        return env;
    }

    public ArtifactManager getArtifactManager() {
        return new ArtifactManager(new File(rootDir, "archive"));
    }
}
