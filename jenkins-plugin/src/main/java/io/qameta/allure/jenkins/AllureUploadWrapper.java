/*
 * Wraps a Jenkins freestyle build so that test results are streamed to a configured Allure server
 * while the build runs. In setUp, the server config is looked up by id and the credentials are
 * applied. A job run is then started, and a background uploader is started on the workspace using
 * the expanded result paths. The uploader's variables are exported through
 * ServerUploaderEnvironment. On tearDown the uploader is stopped first and the job run is closed
 * after it. When silent is set, failures are logged and the build goes on without an upload.
 */
package io.qameta.allure.jenkins;

import hudson.EnvVars;
import hudson.Extension;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.BuildListener;
import hudson.model.Item;
import hudson.model.Run;
import hudson.tasks.BuildWrapper;
import hudson.tasks.BuildWrapperDescriptor;
import hudson.util.ListBoxModel;

import io.qameta.allure.jenkins.config.AllureResultsConfig;
import io.qameta.allure.jenkins.config.AllureServerConfig;
import io.qameta.allure.jenkins.util.AllureDescriptorUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;

@SuppressWarnings("unused")
public class AllureUploadWrapper extends BuildWrapper {

    private static final int TERMINATION_TIMEOUT = 5;

    private String name;

    private String tags;

    private boolean silent;

    private String projectId;

    private String serverId;

    private String credentialsId;

    private boolean indexExistingFiles;

    /**
     * May be null when the setter receives null; getResults() substitutes an empty list so the
     * stream in setUp never meets null.
     */
    private List<AllureResultsConfig> results;

    /**
     * Instantiates a new Allure upload wrapper.
     *
     * @param results the results paths.
     */
    @DataBoundConstructor
    public AllureUploadWrapper(@Nonnull final List<AllureResultsConfig> results) {
        this.results = results;
        // Off by default, so failures in setUp and tearDown are rethrown and fail the build unless
        // the job turns silent on.
        this.silent = false;
    }

    public List<AllureResultsConfig> getResults() {
        // The empty list is new on each call and is not stored, so adding to it does not change
        // the configuration.
        return Optional.ofNullable(results).orElse(new ArrayList<>());
    }

    @DataBoundSetter
    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @DataBoundSetter
    public void setTags(final String tags) {
        this.tags = tags;
    }

    public String getTags() {
        return tags;
    }

    @DataBoundSetter
    public void setSilent(final boolean silent) {
        this.silent = silent;
    }

    public boolean isSilent() {
        return silent;
    }

    @DataBoundSetter
    public void setResults(final List<AllureResultsConfig> results) {
        this.results = results;
    }

    public String getServerId() {
        return serverId;
    }

    @DataBoundSetter
    public void setServerId(final String serverId) {
        this.serverId = serverId;
    }

    public String getProjectId() {
        return projectId;
    }

    @DataBoundSetter
    public void setProjectId(final String projectId) {
        this.projectId = projectId;
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    @DataBoundSetter
    public void setCredentialsId(@CheckForNull final String credentialsId) {
        this.credentialsId = credentialsId;
    }

    public boolean isIndexExistingFiles() {
        return indexExistingFiles;
    }

    @DataBoundSetter
    public void setIndexExistingFiles(final boolean indexExistingFiles) {
        this.indexExistingFiles = indexExistingFiles;
    }

    @Nonnull
    @Override
    @SuppressWarnings({"ConstantConditions", "MissingDefaultCase"})
    public Environment setUp(final AbstractBuild build,
                             final Launcher launcher,
                             final BuildListener listener) throws IOException, InterruptedException {

        final AllureLogger logger = new AllureLogger(listener, build.getEnvironment(listener));
        // This runs before the try block, so a failure while resolving the server config
        // propagates even when silent is set.
        final AllureServerConfig config = AllurePlugin.requireServerConfig(getServerId()).withCredentials(getCredentialsId());

        try {
            if (config.isDisabled()) {
                logger.info("Allure server '%s' is disabled", config.getId());
                // A plain environment adds no variables and does nothing on teardown, so the build
                // runs as if the wrapper were absent.
                return new Environment(this) {
                };
            }

            final EnvVars env = build.getEnvironment(listener);
            // Entries without a path are dropped and the rest are expanded against the build
            // environment; for example "out/${BUILD_NUMBER}" with BUILD_NUMBER=7 becomes "out/7".
            final List<String> results = getResults().stream()
                    .map(AllureResultsConfig::getPath)
                    .filter(Objects::nonNull)
                    .map(env::expand)
                    .collect(Collectors.toList());

            AllureUploader uploader = new AllureUploader(
                    config, getProjectId(), build, launcher,
                    listener, build.getEnvironment(listener), logger
            );

            // The job run is started before the uploader begins, and tearDown stops them in the
            // reverse order.
            uploader.startJobRun(name, tags);
            uploader.startUploader(build.getWorkspace(), isIndexExistingFiles(), results);
            return new ServerUploaderEnvironment(uploader);
        } catch (Exception e) {
            // With silent set, any failure from the disabled check through uploader start is
            // logged and replaced by a plain environment; otherwise the same exception is rethrown
            // unchanged.
            if (isSilent()) {
                logger.error("Could not execute an upload", e);
                return new Environment(this) {
                };
            } else {
                throw e;
            }
        }
    }

    /**
     * Carries the running uploader from setUp to tearDown; the field is transient so the uploader
     * is not serialized with the build.
     */
    public class ServerUploaderEnvironment extends Environment {

        private final transient AllureUploader uploader;

        public ServerUploaderEnvironment(final AllureUploader uploader) {
            super(AllureUploadWrapper.this);
            this.uploader = uploader;
        }

        @Override
        public void buildEnvVars(final Map<String, String> env) {
            // Uses EnvVars' own override method when the map is an EnvVars; in both branches the
            // uploader's values replace existing keys of the same name.
            if (env instanceof EnvVars) {
                ((EnvVars) env).overrideAll(uploader.getEnv());
            } else {
                env.putAll(uploader.getEnv());
            }
        }

        @Override
        public boolean tearDown(final AbstractBuild build,
                                final BuildListener listener) throws IOException, InterruptedException {

            // A null check here means tearDown does nothing when the environment holds no
            // uploader.
            if (Objects.nonNull(uploader)) {
                try {
                    // The inner finally makes stopJobRun run even if stopUploader throws; if both
                    // throw, the exception from stopJobRun replaces the first one before it
                    // reaches the catch.
                    try {
                        uploader.stopUploader(build.getWorkspace());
                    } finally {
                        uploader.stopJobRun();
                    }
                } catch (Exception e) {
                    new AllureLogger(listener, build.getEnvironment(listener)).error("Could not stop an upload", e);
                    // Reads the enclosing wrapper's silent flag, so one setting governs failures
                    // in both start and stop.
                    if (!isSilent()) {
                        throw e;
                    }
                }
            }

            // Returns true whenever no exception escapes, so a silent failure to stop does not
            // fail the build.
            return true;
        }
    }

    @Extension
    @SuppressWarnings("unused")
    public static class AllureServerWrapperDescriptor extends BuildWrapperDescriptor {

        public AllureServerWrapperDescriptor() {
            super(AllureUploadWrapper.class);
            // Restores any saved descriptor settings when the extension is created.
            load();
        }

        @Nonnull
        @Override
        public String getDisplayName() {
            return "Allure: upload results";
        }

        @Override
        public boolean isApplicable(final AbstractProject<?, ?> item) {
            return true;
        }

        @Override
        public boolean configure(final StaplerRequest req, final JSONObject json) {
            req.bindJSON(AllureUploadWrapper.class, json);
            return true;
        }

        public ListBoxModel doFillServerIdItems() {
            return AllureDescriptorUtils.listServers();
        }

        /**
         * The credential choices depend on the server and API URL currently entered in the form.
         */
        public ListBoxModel doFillCredentialsIdItems(@AncestorInPath final Item context,
                                                     @QueryParameter final String apiUrl,
                                                     @QueryParameter final String serverId) {
            return AllureDescriptorUtils.listCredentials(context, serverId, apiUrl);
        }

        public ListBoxModel doFillProjectIdItems(@QueryParameter final String serverId,
                                                 @QueryParameter final String credentialsId) {
            return AllureDescriptorUtils.listProjects(serverId, credentialsId);
        }
    }
}
