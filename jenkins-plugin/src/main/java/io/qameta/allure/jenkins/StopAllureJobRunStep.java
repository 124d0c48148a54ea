/*
 * Provides the bodiless pipeline step `stopAllureJobRun`, which looks up a configured Allure
 * server by id, builds an AllureUploader for the given project and asks it to stop the job run.
 * Execution runs synchronously and always returns null. When silent is set, only failures inside
 * the try are logged rather than rethrown, and resolving the server config is not one of them. The
 * Descriptor registers the step and fills the server and project dropdowns, fetching the project
 * list from the selected server when the form asks for it.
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

public class StopAllureJobRunStep extends AbstractStepImpl {

    /**
     * Passed unchanged to AllureUploader; the project dropdown stores the numeric project id as
     * text.
     */
    private final String projectId;

    private String serverId;

    /**
     * When true, exceptions from the stop call are logged and swallowed instead of failing the
     * step; false unless set.
     */
    private boolean silent;

    @DataBoundConstructor
    public StopAllureJobRunStep(final String projectId) {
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

    public boolean isSilent() {
        return silent;
    }

    @DataBoundSetter
    public void setSilent(final Boolean silent) {
        // A null argument becomes false, so the primitive field is never unboxed from null.
        this.silent = Optional.ofNullable(silent).orElse(false);
    }

    private static class Execution extends AbstractSynchronousNonBlockingStepExecution<String> {

        private static final long serialVersionUID = 1L;

        /**
         * The configured step instance, supplied by the workflow framework's injection; transient,
         * so it is not stored with the serialized execution.
         */
        @Inject(optional = true)
        private transient StopAllureJobRunStep step;

        @StepContextParameter
        private transient EnvVars env;

        @StepContextParameter
        private transient Run<?, ?> build;

        @StepContextParameter
        private transient Launcher launcher;

        @StepContextParameter
        private transient TaskListener listener;

        @Override
        public String run() {
            AllureLogger logger = new AllureLogger(this.listener, this.env);
            // Resolved before the try, so a missing server config fails the step even when silent
            // is set.
            AllureServerConfig config = AllurePlugin.requireServerConfig(this.step.getServerId());

            try {
                if (config.isDisabled()) {
                    logger.info("Allure server '%s' is disabled", config.getId());
                    // A disabled server turns the step into a logged no-op.
                    return null;
                }

                AllureUploader uploader = new AllureUploader(
                        config, this.step.getProjectId(), build, launcher, listener, env, logger
                );

                uploader.stopJobRun();

            } catch (Exception ex) {

                // Without silent the exception propagates and fails the pipeline step.
                if (!this.step.isSilent()) {
                    throw ex;
                }

                logger.error("Could not stop job run", ex);
            }

            return null;
        }
    }

    @Extension
    @SuppressWarnings("unused")
    public static class Descriptor extends AbstractStepDescriptorImpl {

        public Descriptor() {
            super(Execution.class);
            // load() restores the descriptor's persisted configuration.
            load();
        }

        @Override
        public String getFunctionName() {
            return "stopAllureJobRun";
        }

        @Override
        public String getDisplayName() {
            return "Allure: stopJobRun";
        }

        @Override
        public boolean takesImplicitBlockArgument() {
            return false;
        }

        @Override
        public boolean isAdvanced() {
            return false;
        }

        @Override
        public boolean configure(final StaplerRequest req, final JSONObject json) {
            req.bindJSON(StopAllureJobRunStep.class, json);
            return true;
        }

        @SuppressWarnings("unused")
        public ListBoxModel doFillServerIdItems() {
            final ListBoxModel model = new ListBoxModel();
            // The first option has an empty value so the server can be left unset; the server ids
            // follow in the order getServerConfigs returns them.
            model.add(new ListBoxModel.Option("- none - ", ""));
            AllurePlugin.getPluginConfig().getServerConfigs().stream()
                    .map(AllureServerConfig::getId)
                    .forEach(model::add);
            return model;
        }

        @SuppressWarnings("unused")
        public ListBoxModel doFillProjectIdItems(@QueryParameter final String serverId) {
            final ListBoxModel model = new ListBoxModel();
            // An unknown serverId gives an empty list; otherwise each project becomes one option,
            // labelled by name with its id as a decimal string, e.g. project 42 named "Web" gives
            // ("Web", "42"). Client exceptions propagate to the form request.
            AllurePlugin.getServerConfig(serverId).ifPresent(config -> {
                final ServerClient client = AllureServerUtils.createDefaultClient(config);
                client.listProjects().forEach(p -> model.add(p.getName(), Long.toString(p.getId())));
            });
            return model;
        }
    }
}
