/*
 * Bamboo pre- and post-chain action that opens an Allure job run when a plan starts and closes it
 * when the plan ends. Before the chain, it starts a job run from an AllureBambooChainContext and
 * copies the project, launch, job and run identifiers into every job's custom build data, where
 * AllureBambooBuildContext reads them. It then stores the returned JobRun in the chain's execution
 * context under JOB_RUN_KEY. After the chain, it reads that JobRun back and stops it as FAILED or
 * PASSED. Both steps do nothing when the plan's Allure config is disabled, and the post step also
 * does nothing when no JobRun was stored.
 */
package io.qameta.allure.bamboo.ee;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.chains.BuildExecution;
import com.atlassian.bamboo.chains.ChainExecution;
import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.chains.StageExecution;
import com.atlassian.bamboo.chains.plugins.PostChainAction;
import com.atlassian.bamboo.chains.plugins.PreChainAction;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.utils.map.Key;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import io.qameta.allure.bamboo.ee.config.AllureServerConfig;
import io.qameta.allure.bamboo.ee.util.AllureBambooUtils;
import io.qameta.allure.bamboo.ee.util.AllureServerUtils;
import com.ixriza.ci.AllureContext;
import com.ixriza.ci.AllureOperations;
import com.ixriza.ci.JobRun;
import com.ixriza.ci.JobRunStatus;
import com.ixriza.ci.OperationResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plan wrapper plugin for bamboo.
 */
public class AllurePlanWrapperAction implements PreChainAction, PostChainAction {

    /**
     * The typed key that hands the JobRun from the pre-chain step, which stores it, to the
     * post-chain step, which reads it.
     */
    private static final Key<JobRun> JOB_RUN_KEY = Key.createKey(JobRun.class);

    private static final Logger LOGGER = LoggerFactory.getLogger(AllurePlanWrapperAction.class);

    private final BuildLoggerManager buildLoggerManager;

    private final CustomVariableContext variableContext;

    private final AdministrationConfigurationAccessor accessor;

    public AllurePlanWrapperAction(@ComponentImport final BuildLoggerManager buildLoggerManager,
                                   @ComponentImport final CustomVariableContext variableContext,
                                   @ComponentImport final AdministrationConfigurationAccessor accessor) {
        this.buildLoggerManager = buildLoggerManager;
        this.variableContext = variableContext;
        this.accessor = accessor;
    }

    @Override
    public void execute(@NotNull final ImmutableChain chain,
                        @NotNull final ChainExecution chainExecution) {
        final AllureServerConfig config = new AllureServerConfig(chain.getBuildDefinition());
        // The logger is built before the disabled check so that the "not enabled" message still
        // reaches the build log.
        final AllureLogger logger = initLogger(chainExecution.getPlanResultKey());

        if (config.isDisabled()) {
            logger.info("Allure Upload is not enabled");
            return;
        }

        // Uses the variable contexts current at chain start, so launch name, tags and parameters
        // resolve against them.
        final AllureContext context = new AllureBambooChainContext(config, getBambooBaseUrl(), chain, chainExecution,
                variableContext.getVariableContexts());

        try {
            final AllureOperations operations = AllureServerUtils
                    .createAllureOperations(config.getEndpoint(), config.getToken());
            final OperationResult<JobRun> result = operations.startJobRun(context);
            // An unsuccessful result becomes an exception that the catch below wraps again, so
            // callers always get "Can not start job run" with the cause attached.
            if (result.isUnsuccessful()) {
                throw new AllurePluginException(result.getErrorMessage());
            }
            final JobRun jobRun = result.getData();
            final String jobRunUrl = AllureBambooUtils.getJobRunUrl(
                    AllureServerUtils.addSlashIfMissing(config.getEndpoint()), jobRun);
            logger.info("Job run [%s] started...", jobRunUrl);

            // Objects.toString turns a null id into the text "null", and that text is stored as
            // the value.
            populateAllJobs(chainExecution, AllureConstants.ALLURE_PROJECT_ID, Objects.toString(context.getProjectId()));
            populateAllJobs(chainExecution, AllureConstants.ALLURE_LAUNCH_ID, Objects.toString(jobRun.getLaunchId()));
            populateAllJobs(chainExecution, AllureConstants.ALLURE_JOB_UID, context.getJobUid());
            populateAllJobs(chainExecution, AllureConstants.ALLURE_JOB_RUN_ID, Objects.toString(jobRun.getJobRunId()));
            populateAllJobs(chainExecution, AllureConstants.ALLURE_JOB_RUN_UID, context.getJobRunUid());

            // putIfAbsent keeps any JobRun already stored under this key and discards the new one.
            chainExecution.getExecutionContext().putIfAbsent(JOB_RUN_KEY, jobRun);
        } catch (Exception e) {
            // Catching Exception covers the server call, the unsuccessful-result exception above
            // and any failure while writing build data. The error is logged and then rethrown.
            logger.error("Can not start launch", e);
            throw new AllurePluginException("Can not start job run", e);

        }
    }

    /**
     * Post-chain step: reports the job run as FAILED when the chain failed, else as PASSED.
     */
    @Override
    public void execute(@NotNull final ImmutableChain chain,
                        @NotNull final ChainResultsSummary chainResultsSummary,
                        @NotNull final ChainExecution chainExecution) {
        final AllureServerConfig config = new AllureServerConfig(chain.getBuildDefinition());

        if (config.isDisabled()) {
            return;
        }

        // Unlike the pre-chain step, the logger is created only after the disabled check, so a
        // disabled plan logs nothing at the end.
        final AllureLogger logger = initLogger(chainExecution.getPlanResultKey());
        final AllureOperations operations = AllureServerUtils
                .createAllureOperations(config.getEndpoint(), config.getToken());

        // With an empty variable map, the launch id, job run id, launch-name placeholders, the
        // ALLURE_JOB_RUN_CHILD check and the branch all see no variables. Only chain and execution
        // data such as keys, names and URLs are filled.
        final AllureContext context = new AllureBambooChainContext(config, getBambooBaseUrl(), chain, chainExecution,
                new HashMap<>());

        // The value is absent when the pre-chain step was disabled or failed before storing the
        // JobRun, and then nothing is stopped.
        final Optional<JobRun> jobRun = Optional
                .ofNullable(chainExecution.getExecutionContext().getValue(JOB_RUN_KEY));

        if (!jobRun.isPresent()) {
            return;
        }

        try {
            // The chain summary alone decides the status: any failed chain reports FAILED, and
            // everything else reports PASSED.
            final OperationResult<Void> result = operations.stopJobRun(jobRun.get(),
                    chainResultsSummary.isFailed() ? JobRunStatus.FAILED : JobRunStatus.PASSED, context);
            if (result.isUnsuccessful()) {
                throw new AllurePluginException(result.getErrorMessage());
            }
            final String jobRunUrl = AllureBambooUtils.getJobRunUrl(
                    AllureServerUtils.addSlashIfMissing(config.getEndpoint()), jobRun.get());
            logger.info("Job run [%s] finished...", jobRunUrl);
        } catch (IOException e) {
            throw new AllurePluginException("Can not stop job run", e);
        }
    }

    @NotNull
    private String getBambooBaseUrl() {
        return AllureBambooUtils.getBaseUrl(accessor);
    }

    @NotNull
    private AllureLogger initLogger(final PlanResultKey resultKey) {
        final BuildLogger buildLogger = buildLoggerManager.getLogger(resultKey);
        // Debug output is always enabled for these loggers.
        return new AllureLogger(LOGGER, buildLogger, true);
    }

    /**
     * Writes the same key and value into every job of every stage, replacing any earlier value
     * under that key.
     */
    private void populateAllJobs(final ChainExecution chainExecution, final String key, final String value) {
        for (StageExecution stageExecution : chainExecution.getStages()) {
            for (BuildExecution buildExecution : stageExecution.getBuilds()) {
                final BuildContext buildContext = buildExecution.getBuildContext();
                buildContext.getCurrentResult().getCustomBuildData().put(key, value);
            }
        }
    }
}
