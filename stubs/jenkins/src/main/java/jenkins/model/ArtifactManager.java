/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package jenkins.model;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.BuildListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Copies artifacts from a workspace into the run's archive folder.
 */
public class ArtifactManager {

    private final File archive;

    public ArtifactManager(final File archive) {
        this.archive = archive;
    }

    /**
     * Each entry maps an artifact's name to its path in the workspace.
     */
    public void archive(final FilePath workspace, final Launcher launcher, final BuildListener listener,
                        final Map<String, String> artifacts) throws IOException, InterruptedException {
        Files.createDirectories(archive.toPath());
        for (Map.Entry<String, String> artifact : artifacts.entrySet()) {
            Files.copy(new File(workspace.getRemote(), artifact.getValue()).toPath(),
                    new File(archive, artifact.getKey()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
