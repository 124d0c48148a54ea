/*
 * Provides the block pipeline step `withAllureLaunch`, which opens a job run on an Allure server,
 * runs its body and closes the run afterwards. start resolves the server config with the optional
 * credentials, creates an AllureUploader and calls startJobRun with the launch name and tags. It
 * then runs the body with the uploader's environment variables layered over the current ones and a
 * StopUploadCallback that stops the run when the body ends. If the server is disabled, or the
 * launch fails while silent is set, the body still runs, with an EmptyCallback and unchanged
 * environment. stop, used when the step is interrupted, stops the run if an uploader was created.
 */
package io.qameta.allure.jenkins;

import com.google.inject.Inject;

import hudson.EnvVars;
import hudson.Extension;
import hudson.Launcher;
import hudson.model.Item;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.ListBoxModel;

import io.qameta.allure.jenkins.config.AllureServerConfig;
import io.qameta.allure.jenkins.step.EmptyCallback;
import io.qameta.allure.jenkins.step.OverriddenEnvironment;
import io.qameta.allure.jenkins.util.AllureDescriptorUtils;

import java.util.Objects;

import javax.annotation.CheckForNull;

import net.sf.json.JSONObject;

import org.jenkinsci.plugins.workflow.steps.AbstractStepDescriptorImpl;
import org.jenkinsci.plugins.workflow.steps.AbstractStepExecutionImpl;
import org.jenkinsci.plugins.workflow.steps.AbstractStepImpl;
import org.jenkinsci.plugins.workflow.steps.BodyExecutionCallback;
import org.jenkinsci.plugins.workflow.steps.BodyInvoker;
import org.jenkinsci.plugins.workflow.steps.EnvironmentExpander;
import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.jenkinsci.plugins.workflow.steps.StepContextParameter;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;

public class WithAllureLaunchStep extends AbstractStepImpl {

    private final String projectId;

    private String serverId;

    /**
     * Optional; applied to the server config through withCredentials and may be null.
     */
    private String credentialsId;

    /**
     * Launch name handed to startJobRun as is; may be null.
     */
    private String name;

    /**
     * Tags string handed to startJobRun as is; may be null.
     */
    private String tags;

    private boolean silent;

    @DataBoundConstructor
    public WithAllureLaunchStep(final String projectId) {
        this.projectId = projectId;
        // Launch failures fail the step unless silent is set explicitly.
        this.silent = false;
    }

    @DataBoundSetter
    public void setServerId(final String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    @DataBoundSetter
    public void setCredentialsId(@CheckForNull final String credentialsId) {
        this.credentialsId = credentialsId;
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
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    private static class Execution extends AbstractStepExecutionImpl {

        private static final long serialVersionUID = 1L;

        @Inject(optional = true)
        private transient WithAllureLaunchStep step;

        @StepContextParameter
        private transient EnvVars env;

        @StepContextParameter
        private transient Run<?, ?> run;

        @StepContextParameter
        private transient Launcher launcher;

        @StepContextParameter
        private transient TaskListener listener;

        /**
         * Assigned right after construction and before startJobRun; it stays null when the server
         * is disabled or construction throws, and stop relies on that null to skip stopping.
         * Transient, so it is not serialized with the execution.
         */
        private transient AllureUploader uploader;

        @Override
        public boolean start() throws Exception {

            final AllureLogger logger = new AllureLogger(listener, env);

            // Created first so that every branch, including the failure branches, can still start
            // the body.
            final BodyInvoker bodyInvoker = getContext().newBodyInvoker();

            // Resolved before the try, so a missing server config propagates even when silent is
            // set.
            final AllureServerConfig config = AllurePlugin
                    .requireServerConfig(step.getServerId())
                    .withCredentials(step.getCredentialsId());

            try {
                if (config.isDisabled()) {
                    listener.getLogger().println(String.format("Allure server '%s' is disabled", config.getId()));
                    // The body runs with the unchanged environment and no stop callback, because
                    // no job run was started.
                    bodyInvoker.withCallback(new EmptyCallback()).start();
                    // Returning false tells the framework that the step finishes later, when the
                    // body's callback completes the context.
                    return false;
                }

                uploader = new AllureUploader(
                        config, step.getProjectId(), run, launcher, listener, env, logger
                );

                uploader.startJobRun(step.name, step.tags);

                // The uploader's variables are merged on top of the context's existing expander,
                // so the body sees them as overrides. The invoker is only configured here; it is
                // started after the try.
                bodyInvoker
                        .withContext(EnvironmentExpander.merge(
                                getContext().get(EnvironmentExpander.class),
                                new OverriddenEnvironment(uploader.getEnv())
                        ))
                        .withCallback(new StopUploadCallback(uploader));

            } catch (Exception e) {

                logger.error("Could not create launch", e);

                // With silent set, the body still runs, but without a job run or its environment.
                if (step.isSilent()) {
                    bodyInvoker.withCallback(new EmptyCallback()).start();
                    return false;
                } else {
                    // Rethrowing fails the step before the body has started.
                    throw e;
                }
            }

            bodyInvoker.start();
            return false;
        }

        @Override
        public void stop(final Throwable cause) {
            final AllureLogger logger = new AllureLogger(listener, env);
            try {
                // A null uploader means no job run was started, so there is nothing to stop.
                if (Objects.nonNull(uploader)) {
                    uploader.stopJobRun();
                }
            } catch (Exception e) {
                logger.error("Could not stop an upload", e);
                // Stop failures are logged first and then rethrown unless silent is set.
                if (!step.isSilent()) {
                    throw e;
                }
            }
        }
    }

    /**
     * As a TailCall, finished runs once the body ends, whether it succeeded or failed; here it
     * closes the job run that start opened.
     */
    public static class StopUploadCallback extends BodyExecutionCallback.TailCall {

        private static final long serialVersionUID = 1L;

        /**
         * Transient, so the uploader is not serialized with the callback.
         */
        private final transient AllureUploader uploader;

        public StopUploadCallback(final AllureUploader uploader) {
            this.uploader = uploader;
        }

        @Override
        protected void finished(final StepContext context) {
            try {
                uploader.stopJobRun();
            } catch (Throwable e) {
                // A failure to stop the job run is reported to the step context as a step failure.
                context.onFailure(e);
            }
        }
    }

    @Extension
    @SuppressWarnings("unused")
    public static class Descriptor extends AbstractStepDescriptorImpl {

        public Descriptor() {
            super(Execution.class);
            load();
        }

        @Override
        public String getFunctionName() {
            return "withAllureLaunch";
        }

        @Override
        public String getDisplayName() {
            return "Allure: with launch";
        }

        @Override
        public boolean takesImplicitBlockArgument() {
            // true makes the step require a body block.
            return true;
        }

        @Override
        public boolean isAdvanced() {
            return false;
        }

        @Override
        public boolean configure(final StaplerRequest req, final JSONObject json) {
            req.bindJSON(WithAllureLaunchStep.class, json);
            return true;
        }

        @SuppressWarnings("unused")
        public ListBoxModel doFillServerIdItems() {
            return AllureDescriptorUtils.listServers();
        }

        @SuppressWarnings("unused")
        public ListBoxModel doFillCredentialsIdItems(
                @AncestorInPath final Item context,
                @QueryParameter final String apiUrl,
                @QueryParameter final String serverId
        ) {
            // Arguments are passed in the order context, serverId, apiUrl, which differs from the
            // order of this method's parameters.
            return AllureDescriptorUtils.listCredentials(context, serverId, apiUrl);
        }

        @SuppressWarnings("unused")
        public ListBoxModel doFillProjectIdItems(
                @QueryParameter final String serverId,
                @QueryParameter final String credentialsId
        ) {
            // The project list depends on both the selected server and the selected credentials.
            return AllureDescriptorUtils.listProjects(serverId, credentialsId);
        }
    }
}
