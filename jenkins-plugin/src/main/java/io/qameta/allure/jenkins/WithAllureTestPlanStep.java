/*
 * Provides the block pipeline step `withAllureTestPlan`, meant to run inside an upload step. It
 * takes the server and project ids from environment variables (through their aliases) rather than
 * from its own parameters. With both present and the server enabled, it has an AllureUploader
 * create a test plan in the workspace from the filter and override flag, then runs the body with
 * the uploader's environment merged in. Otherwise it logs and runs the body unchanged. It starts
 * no job run, so its body always ends with an EmptyCallback and stop does nothing.
 */
package io.qameta.allure.jenkins;

import com.google.inject.Inject;

import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

import io.qameta.allure.jenkins.config.AllureServerConfig;
import io.qameta.allure.jenkins.step.EmptyCallback;
import io.qameta.allure.jenkins.step.OverriddenEnvironment;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nonnull;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.jenkinsci.plugins.workflow.steps.AbstractStepDescriptorImpl;
import org.jenkinsci.plugins.workflow.steps.AbstractStepExecutionImpl;
import org.jenkinsci.plugins.workflow.steps.AbstractStepImpl;
import org.jenkinsci.plugins.workflow.steps.BodyInvoker;
import org.jenkinsci.plugins.workflow.steps.EnvironmentExpander;
import org.jenkinsci.plugins.workflow.steps.StepContextParameter;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.StaplerRequest;

public class WithAllureTestPlanStep extends AbstractStepImpl {

    /**
     * Passed to createTestPlan; it can be set through the constructor or the setter.
     */
    private String filter;

    /**
     * Passed to createTestPlan together with the filter; false unless set.
     */
    private boolean override;

    @DataBoundConstructor
    public WithAllureTestPlanStep(final String filter) {
        this.filter = filter;
    }

    @DataBoundSetter
    public void setFilter(final String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }

    @DataBoundSetter
    public void setOverride(final boolean override) {
        this.override = override;
    }

    public boolean getOverride() {
        return override;
    }

    private static class Execution extends AbstractStepExecutionImpl {

        private static final long serialVersionUID = 1L;

        @Inject(optional = true)
        private transient WithAllureTestPlanStep step;

        @StepContextParameter
        private transient EnvVars env;

        @StepContextParameter
        private transient Run<?, ?> build;

        @StepContextParameter
        private transient Launcher launcher;

        @StepContextParameter
        private transient TaskListener listener;

        @StepContextParameter
        private transient FilePath workspace;

        @Override
        public boolean start() throws Exception {

            // Created first so that every branch can start the body.
            BodyInvoker bodyInvoker = getContext().newBodyInvoker();

            final AllureLogger logger = new AllureLogger(listener, env);

            // Both ids come from the environment exposed by an enclosing step, not from this
            // step's parameters.
            final Optional<String> serverId = getEnvValue(AllurePlugin.Environment.ALLURE_SERVER_ID);
            final Optional<String> projectId = getEnvValue(AllurePlugin.Environment.ALLURE_PROJECT_ID);

            if (serverId.isPresent() && projectId.isPresent()) {
                // A server id in the environment with no matching config fails the step; there is
                // no silent option here.
                AllureServerConfig config = AllurePlugin.requireServerConfig(serverId.get());

                if (config.isDisabled()) {
                    logger.info("Allure server '%s' is disabled", config.getId());
                    bodyInvoker.withCallback(new EmptyCallback()).start();
                    return false;
                }

                AllureUploader uploader = new AllureUploader(
                        config, projectId.get(), build, launcher, listener, env, logger
                );

                // An exception here fails the step before the body starts.
                uploader.createTestPlan(step.filter, step.override, workspace);

                // Layers the uploader's variables over the context's current environment through
                // the merge helper below.
                bodyInvoker
                        .withContext(merge(
                                new OverriddenEnvironment(uploader.getEnv())
                        ))
                        .withCallback(new EmptyCallback());
                bodyInvoker.start();
                return false;
            } else {
                // Either id missing or blank means there is no enclosing upload context, so the
                // body runs without a test plan.
                logger.info("This step should be wrapped by upload step...");
                bodyInvoker.withCallback(new EmptyCallback()).start();
                return false;
            }
        }

        @Override
        public void stop(@Nonnull final Throwable cause) {
            //do nothing here
        }

        /**
         * Starts from the context's expander and merges each given expander in turn, with the
         * accumulated result as the base; with no arguments it returns the context's expander as
         * is.
         */
        private EnvironmentExpander merge(final EnvironmentExpander... environments) throws InterruptedException, IOException {
            EnvironmentExpander merged = getContext().get(EnvironmentExpander.class);
            for (EnvironmentExpander environment : environments) {
                merged = EnvironmentExpander.merge(merged, environment);
            }
            return merged;
        }

        /**
         * Tries each alias of the name in order, skips unset and blank values, expands variable
         * references in the first non-blank value and returns it; empty when none is set. E.g.
         * alias values "" and "7" give "7".
         */
        private Optional<String> getEnvValue(final String name) {
            return AllurePlugin.Environment.getAliases(name)
                    .map(env::get)
                    .filter(StringUtils::isNotBlank)
                    .map(env::expand)
                    .findFirst();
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
            return "withAllureTestPlan";
        }

        @Override
        public String getDisplayName() {
            return "Allure: with test plan";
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
            req.bindJSON(WithAllureTestPlanStep.class, json);
            return true;
        }
    }
}
