/*
 * Provides the startAllureJobRun pipeline step. It runs synchronously without blocking the
 * pipeline thread and returns the id of a new job run on an Allure server as a string. The step
 * looks up the server config by id and starts a job run under the given project with the step's
 * name and tags. It returns null when the server is disabled, when no id comes back, or when
 * silent is set and starting fails. Unlike the build wrapper, it applies no credentials to the
 * config and starts no uploader.
 */
package io.qameta.allure.jenkins;

import com.ixriza.client.ServerClient;
import com.google.inject.Inject;

import hudson.EnvVars;
import hudson.Extension;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.ListBoxModel;

import io.qameta.allure.jenkins.config.AllureServerConfig;
import io.qameta.allure.jenkins.util.AllureServerUtils;

import java.util.Objects;
import java.util.Optional;

import net.sf.json.JSONObject;

import org.jenkinsci.plugins.workflow.steps.AbstractStepDescriptorImpl;
import org.jenkinsci.plugins.workflow.steps.AbstractStepImpl;
import org.jenkinsci.plugins.workflow.steps.AbstractSynchronousNonBlockingStepExecution;
import org.jenkinsci.plugins.workflow.steps.StepContextParameter;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;

public class StartAllureJobRunStep extends AbstractStepImpl {

    /**
     * Required when the step is declared; the other fields are optional setters.
     */
    private final String projectId;

    private String serverId;

    private String name;

    private String tags;

    private boolean silent;

    @DataBoundConstructor
    public StartAllureJobRunStep(final String projectId) {
        this.projectId = projectId;
    }

    @DataBoundSetter
    public void setServerId(final String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }

    @DataBoundSetter
    public void setName(final String name) {
        this.name = name;
    }

    public String getTags() {
        return tags;
    }

    @DataBoundSetter
    public void setTags(final String tags) {
        this.tags = tags;
    }

    public boolean isSilent() {
        return silent;
    }

    @DataBoundSetter
    @SuppressWarnings("AutoBoxing")
    public void setSilent(final Boolean silent) {
        // An omitted or null Boolean from the script is treated as false, so errors propagate by
        // default.
        this.silent = Optional.ofNullable(silent).orElse(false);
    }

    @SuppressWarnings("unused")
    private static class Execution extends AbstractSynchronousNonBlockingStepExecution<String> {

        private static final long serialVersionUID = 1L;

        /**
         * Filled in by the step framework with the configured step before run() is called.
         */
        @Inject(optional = true)
        private transient StartAllureJobRunStep step;

        @StepContextParameter
        private transient EnvVars env;

        @StepContextParameter
        private transient Run<?, ?> build;

        @StepContextParameter
        private transient TaskListener listener;

        @StepContextParameter
        private transient Launcher launcher;

        @Override
        @SuppressWarnings("MissingDefaultCase")
        public String run() {
            final AllureLogger logger = new AllureLogger(listener, env);
            // Resolved outside the try block, so a failure here propagates even when silent is
            // set.
            final AllureServerConfig config = AllurePlugin.requireServerConfig(step.getServerId());

            try {
                if (config.isDisabled()) {
                    logger.info("Allure server '%s' is disabled", config.getId());
                    return null;
                }

                AllureUploader uploader = new AllureUploader(
                        config, step.getProjectId(), build, launcher,
                        listener, env, logger
                );

                // Reads the name and tags fields directly; both may be null when the script omits
                // them.
                uploader.startJobRun(step.name, step.tags);
                // A job run id of 42, for example, is returned to the script as "42"; a missing id
                // yields null.
                return Optional.ofNullable(uploader.getJobRunId()).map(Objects::toString).orElse(null);
            } catch (Exception ex) {
                // With silent set, the script gets null and must handle it; otherwise the
                // exception fails the step.
                if (step.isSilent()) {
                    logger.error("Could not start job run", ex);
                    return null;
                } else {
                    throw ex;
                }
            }
        }
    }

    @Extension
    @SuppressWarnings("unused")
    public static class Descriptor extends AbstractStepDescriptorImpl {

        public Descriptor() {
            // Binds this descriptor to Execution, which performs the step's work.
            super(Execution.class);
            load();
        }

        @Override
        public String getFunctionName() {
            // This is the name scripts use to call the step.
            return "startAllureJobRun";
        }

        @Override
        public String getDisplayName() {
            return "Allure: startJobRun";
        }

        @Override
        public boolean takesImplicitBlockArgument() {
            return false;
        }

        @Override
        public boolean isAdvanced() {
            return false;
        }

        public boolean configure(final StaplerRequest req, final JSONObject json) {
            req.bindJSON(StartAllureJobRunStep.class, json);
            return true;
        }

        public ListBoxModel doFillServerIdItems() {
            ListBoxModel model = new ListBoxModel();
            // The first entry has an empty value so that the form can submit "no server".
            model.add(new ListBoxModel.Option("- none - ", ""));
            AllurePlugin.getPluginConfig().getServerConfigs().stream()
                    .map(AllureServerConfig::getId)
                    .forEach(model::add);
            return model;
        }

        public ListBoxModel doFillProjectIdItems(@QueryParameter final String serverId) {
            ListBoxModel model = new ListBoxModel();
            // An unknown server id leaves the list empty; otherwise the server is queried on every
            // fill request, and a failing call propagates out of the fill method.
            AllurePlugin.getServerConfig(serverId).ifPresent(config -> {
                ServerClient client = AllureServerUtils.createDefaultClient(config);
                // Each option shows the project name and stores its id as a decimal string; for
                // example, project 15 is stored as "15".
                client.listProjects().forEach(p -> model.add(p.getName(), Long.toString(p.getId())));
            });
            return model;
        }
    }
}
