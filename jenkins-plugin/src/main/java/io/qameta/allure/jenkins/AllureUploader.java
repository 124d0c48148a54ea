/*
 * Links one Jenkins run to the server. startJobRun opens a job run and keeps it. startUploader
 * opens an upload session for that job run, saves the session's test plan and starts an upload
 * callable on the workspace's node. stopUploader waits, marks the session finished, waits for the
 * upload, closes the session and archives its files, and stopJobRun closes the job run; the calls
 * depend on that order, since each reads the job run, session or future stored before it. Every
 * server call builds its operations anew from config, an unsuccessful result becomes an
 * AllurePluginException, and getEnv turns the current state into environment variables.
 */
package io.qameta.allure.jenkins;

import com.ixriza.ci.AllureContext;
import com.ixriza.ci.AllureOperations;
import com.ixriza.ci.JobRun;
import com.ixriza.ci.JobRunStatus;
import com.ixriza.ci.OperationResult;
import com.ixriza.ci.UploadSession;
import com.ixriza.client.dto.TestCaseInfo;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.remoting.Future;

import io.qameta.allure.jenkins.callable.AddTestPlanInfo;
import io.qameta.allure.jenkins.callable.UploadResultsCallable;
import io.qameta.allure.jenkins.config.AllureServerConfig;
import io.qameta.allure.jenkins.util.AllureJenkinsUtils;
import io.qameta.allure.jenkins.util.AllureServerUtils;
import io.qameta.allure.testfilter.TestPlanV1_0;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import jenkins.util.BuildListenerAdapter;

import org.apache.commons.lang3.StringUtils;

import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_AGENT_ENDPOINT;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_DELAYBEFOREUPLOADFINISH;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_ENDPOINT;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_JOB_RUN_ID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_JOB_RUN_UID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_JOB_UID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_LAUNCH_ID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_LAUNCH_NAME;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_LAUNCH_TAGS;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_PROJECT_ID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_SERVER_ID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_TESTPLAN_IDS;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_TESTPLAN_PATH;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_TESTPLAN_TAGS;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_TOKEN;

@SuppressWarnings({"ResultOfMethodCallIgnored", "WeakerAccess"})
public class AllureUploader {

    // Joins test plan ids in getEnv: ids 101 and 103 give "101,103".
    public static final String JOIN_DELIMITER = ",";

    private final TaskListener listener;

    private final Launcher launcher;

    private final Run<?, ?> run;

    private final AllureLogger logger;

    // Shared with the caller. startJobRun writes the launch name and tags into it, and the
    // context, the delay, the agent endpoint and an existing test plan path are read from it.
    private final EnvVars env;

    private final AllureServerConfig config;

    // Kept as given; it is parsed to a number only when a context or a test plan is needed.
    private final String projectId;

    // Set by startUploader, then awaited by stopUploader.
    private Future<UploadResultsCallable.UploadStatus> future;

    private UploadSession session;

    // Null until startJobRun succeeds; getLaunchId, getJobRunId and getReportUrl read it without a
    // null check.
    private JobRun jobRun;

    // Set together with testPlan, and only when saveTestPlan writes a plan.
    private FilePath testPlanPath;

    private TestPlanV1_0 testPlan;

    public AllureUploader(final AllureServerConfig config,
                          final String projectId,
                          final Run<?, ?> run,
                          final Launcher launcher,
                          final TaskListener listener,
                          final EnvVars env,
                          final AllureLogger logger) {
        this.projectId = projectId;
        this.launcher = launcher;
        this.listener = listener;
        this.logger = logger;
        this.config = config;
        this.run = run;
        this.env = env;
    }

    public Long getLaunchId() {
        return jobRun.getLaunchId();
    }

    public Long getJobRunId() {
        return jobRun.getJobRunId();
    }

    public String getReportUrl() {
        return AllureJenkinsUtils.getJobRunUrl(config.getEndpoint(), jobRun);
    }

    // Falls back to the bare endpoint when there is no job run or the job run has no id yet.
    public String buildReportUrl(final JobRun jobRun) {
        if (Objects.nonNull(jobRun) && Objects.nonNull(jobRun.getJobRunId())) {
            return AllureJenkinsUtils.getJobRunUrl(config.getEndpoint(), jobRun);
        }
        return config.getEndpoint();
    }

    public void startJobRun(final String name, final String tags) {
        try {
            // Written into env before the context is built from env.
            Optional.ofNullable(name).ifPresent(value -> env.put(ALLURE_LAUNCH_NAME, value));
            Optional.ofNullable(tags).ifPresent(value -> env.put(ALLURE_LAUNCH_TAGS, value));

            final AllureOperations operations = AllureServerUtils.createAllureOperations(config);
            final OperationResult<JobRun> result = operations.startJobRun(getAllureContext());

            // The exception thrown here is caught below and wrapped again, so the server's message
            // ends up as the cause of "Can not prepare launch".
            if (result.isUnsuccessful()) {
                throw new AllurePluginException(result.getErrorMessage());
            }

            this.jobRun = result.getData();
            logger.info("Job run [%s] started....", buildReportUrl(result.getData()));
        } catch (Exception e) {
            throw new AllurePluginException("Can not prepare launch", e);
        }
    }

    // Asks for the test plan by project id and filter, independent of any session; with override
    // false, an existing plan file at ALLURE_TESTPLAN_PATH is kept.
    public void createTestPlan(final String filter,
                               final boolean override,
                               final FilePath workspace) {
        try {
            final AllureOperations operations = AllureServerUtils.createAllureOperations(config);
            final OperationResult<List<TestCaseInfo>> result = operations.getTestPlan(getProjectId(), filter);

            if (result.isUnsuccessful()) {
                throw new AllurePluginException(result.getErrorMessage());
            }

            saveTestPlan(result.getData(), override, workspace);
        } catch (Exception e) {
            throw new AllurePluginException("Can not prepare test plan", e);
        }
    }

    public void startUploader(final FilePath workspace,
                              final boolean indexExistingFiles,
                              final List<String> results) throws AllurePluginException {
        try {
            final AllureOperations operations = AllureServerUtils.createAllureOperations(config);
            // Uses the job run stored by startJobRun, so that call must have run first.
            final OperationResult<UploadSession> sessionResult = operations.startUploadSession(jobRun, getAllureContext());

            if (sessionResult.isUnsuccessful()) {
                throw new AllurePluginException(sessionResult.getErrorMessage());
            }

            // Added only once per run, so a later uploader on the same run keeps the first action
            // and its report URL.
            if (Objects.isNull(run.getAction(AllureBuildAction.class))) {
                run.addAction(new AllureBuildAction(getReportUrl()));
            }

            session = sessionResult.getData();
            results.forEach(result -> logger.info("Watching on [%s] for session [%d]", result, session.getSessionId()));

            //Save the session's test plan, if it has any tests
            OperationResult<List<TestCaseInfo>> testPlanResult = operations.getTestPlan(session);
            if (testPlanResult.isUnsuccessful()) {
                throw new AllurePluginException(testPlanResult.getErrorMessage());
            }
            // An empty plan leaves any earlier plan file and fields untouched; a non-empty one
            // replaces them, as override is true.
            if (!testPlanResult.getData().isEmpty()) {
                saveTestPlan(testPlanResult.getData(), true, workspace);
            }

            // Copied so that an agent endpoint from ALLURE_AGENT_ENDPOINT changes only the upload
            // callable's endpoint, while the later server calls keep using config.
            AllureServerConfig uploaderConfig = config.copy();
            Optional.ofNullable(env.get(ALLURE_AGENT_ENDPOINT)).ifPresent(uploaderConfig::setEndpoint);

            // actAsync starts the callable where the workspace lives and returns at once; the
            // future is what stopUploader waits on.
            future = workspace.actAsync(new UploadResultsCallable(session, indexExistingFiles, results, uploaderConfig));
        } catch (Exception e) {
            throw new AllurePluginException("Can't start uploader", e);
        }
    }

    public void stopUploader(final FilePath workspace) throws AllurePluginException, IOException, InterruptedException {
        try {
            // The environment value wins only if it consists of digits: "5" gives 5 seconds, while
            // "", "-1" or "1.5" fall back to the configured delay.
            Integer delayInSeconds = Optional.ofNullable(env.get(ALLURE_DELAYBEFOREUPLOADFINISH))
                    .filter(StringUtils::isNumeric)
                    .map(Integer::parseInt)
                    .orElseGet(config::getDelayBeforeUploadFinish);

            logger.info("Waiting [%s] seconds until all files will be indexed", delayInSeconds);

            Thread.sleep(TimeUnit.SECONDS.toMillis(delayInSeconds));
            // The session's finished-marker file is touched only after the wait, and the upload is
            // awaited after that.
            AllureJenkinsUtils.getFinishedFilePath(workspace, session.getSessionId()).touch(System.currentTimeMillis());

            logger.info("Waiting until all files will be uploaded");
            // Waits at most 60 minutes; a timeout is an ordinary exception here and so becomes
            // "Could not stop uploader".
            final UploadResultsCallable.UploadStatus status = future.get(60, TimeUnit.MINUTES);
            updateAllureBuildAction(action -> action.setUploadStatus(session, status));

            logger.info(
                    "Session [%d] total indexed [%s], ignored [%s], processed [%s], errors [%s]",
                    this.session.getSessionId(), status.getIndexed(), status.getIgnored(), status.getProcessed(), status.getErrors()
            );

            final AllureOperations operations = AllureServerUtils.createAllureOperations(config);
            final OperationResult<Void> result = operations.stopUploadSession(session, getAllureContext());

            if (result.isUnsuccessful()) {
                throw new AllurePluginException(result.getErrorMessage());
            }

            logger.info("Session [%s] stopped successfully...", session.getSessionId());
        } catch (IOException | InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new AllurePluginException("Could not stop uploader", e);
        } finally {
            archiveSessionInfo(workspace, launcher, listener, session.getSessionId());
        }
    }

    // Always stops the job run as PASSED, then fetches the job run again so the logged URL uses
    // the server's current data.
    public void stopJobRun() throws AllurePluginException {
        try {
            final AllureOperations operations = AllureServerUtils.createAllureOperations(config);
            final OperationResult<Void> result = operations.stopJobRun(jobRun, JobRunStatus.PASSED, getAllureContext());

            if (result.isUnsuccessful()) {
                throw new AllurePluginException(result.getErrorMessage());
            }

            OperationResult<JobRun> jobRunResult = operations.getJobRun(getAllureContext());
            if (jobRunResult.isUnsuccessful()) {
                throw new AllurePluginException(jobRunResult.getErrorMessage());
            }

            logger.info("Job run [%s] stopped successfully...", buildReportUrl(jobRunResult.getData()));
        } catch (Exception e) {
            throw new AllurePluginException("Can not stop job run", e);
        }
    }

    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    public Map<String, String> getEnv() {
        // A new map on each call, which shadows the env field.
        final Map<String, String> env = new HashMap<>();
        Optional.ofNullable(config).ifPresent(c -> {
            // Each variable may have several alias names, and every alias gets the same value.
            AllurePlugin.Environment.getAliases(ALLURE_SERVER_ID)
                    .forEach(alias -> env.put(alias, c.getId()));
            env.put(ALLURE_ENDPOINT, c.getEndpoint());
            env.put(ALLURE_TOKEN, c.getToken());
        });

        // Building the context parses the project id, so a missing or non-numeric project id makes
        // getEnv throw.
        AllureContext context = getAllureContext();
        env.put(ALLURE_JOB_UID, context.getJobUid());
        env.put(ALLURE_JOB_RUN_UID, context.getJobRunUid());

        // The project id is exposed as given, not as the parsed number.
        Optional.ofNullable(projectId)
                .ifPresent(id -> AllurePlugin.Environment.getAliases(ALLURE_PROJECT_ID)
                        .forEach(alias -> env.put(alias, id)));

        Optional.ofNullable(jobRun)
                .map(JobRun::getLaunchId)
                .map(Objects::toString)
                .ifPresent(value -> AllurePlugin.Environment.getAliases(ALLURE_LAUNCH_ID)
                        .forEach(alias -> env.put(alias, value)));

        Optional.ofNullable(jobRun)
                .map(JobRun::getJobRunId)
                .map(Objects::toString)
                .ifPresent(value -> AllurePlugin.Environment.getAliases(ALLURE_JOB_RUN_ID)
                        .forEach(alias -> env.put(alias, value)));

        // The path is made absolute; if that fails, the variable is left out and the failure is
        // only logged at debug level.
        Optional.ofNullable(testPlanPath).ifPresent(value -> {
            try {
                String path = testPlanPath.absolutize().getRemote();
                AllurePlugin.Environment.getAliases(ALLURE_TESTPLAN_PATH)
                        .forEach(alias -> env.put(alias, path));
            } catch (IOException | InterruptedException e) {
                logger.debug("Cannot get testPlan path", e);
            }
        });

        Optional.ofNullable(testPlan).map(AllureUploader::getIds).ifPresent(ids -> {
            String idsString = String.join(JOIN_DELIMITER, ids);
            AllurePlugin.Environment.getAliases(ALLURE_TESTPLAN_IDS)
                    .forEach(alias -> env.put(alias, idsString));

            // For ids 101 and 103 this gives "@allure.id:101 or @allure.id:103"; a plan with no
            // tests gives empty strings for both variables.
            String tagsString = ids.stream().map(id -> "@allure.id:" + id).collect(Collectors.joining(" or "));
            AllurePlugin.Environment.getAliases(ALLURE_TESTPLAN_TAGS)
                    .forEach(alias -> env.put(alias, tagsString));
        });

        return env;
    }

    // Accepts only a non-null string of digits: "12" gives 12, while null, "" or "-1" throw
    // "Invalid project id".
    private Long getProjectId() {
        return Optional.ofNullable(projectId)
                .filter(StringUtils::isNumeric)
                .map(Long::parseLong)
                .orElseThrow(() -> new AllurePluginException(String.format("Invalid project id '%s'", projectId)));
    }

    private void saveTestPlan(final List<TestCaseInfo> testCases,
                              final boolean override,
                              final FilePath workspace) throws IOException, InterruptedException {
        final TestPlanV1_0 testPlan = new TestPlanV1_0()
                .setTests(testCases.stream().map(this::convert).collect(Collectors.toList()));
        logger.info("Save test plan for [%s] tests", testPlan.getTests().size());

        final FilePath allureMetaPath = AllureJenkinsUtils.getAllureMetaPath(workspace);
        // An earlier plan's path comes from ALLURE_TESTPLAN_PATH, resolved against the workspace.
        Optional<FilePath> existingTestPlanPath = AllureJenkinsUtils.getStringVariable(ALLURE_TESTPLAN_PATH, env)
                .map(workspace::child);

        // Skips only when that file exists and override is false; otherwise the plan is written
        // into the meta folder and becomes the plan getEnv reports.
        if (existingTestPlanPath.isPresent() && existingTestPlanPath.get().exists() && !override) {
            logger.info("Allure test plan already exists, skipping...");
        } else {
            this.testPlanPath = allureMetaPath.act(new AddTestPlanInfo(testPlan));
            this.testPlan = testPlan;
            logger.info("Test plan with [%d] tests created at [%s]", testPlan.getTests().size(), testPlanPath);
        }
    }

    private TestPlanV1_0.TestCase convert(final TestCaseInfo testCase) {
        // The numeric id becomes a string, since the test plan's ids are set as strings.
        return new TestPlanV1_0.TestCase()
                .setId(Long.toString(testCase.getId()))
                .setSelector(testCase.getSelector());
    }

    private AllureContext getAllureContext() {
        return new AllureJenkinsContext(getProjectId(), run, env);
    }

    // Returns an empty list when the plan or its tests are missing.
    private static List<String> getIds(final TestPlanV1_0 testPlan) {
        if (Objects.nonNull(testPlan) && Objects.nonNull(testPlan.getTests())) {
            return testPlan.getTests().stream()
                    .map(TestPlanV1_0.TestCase::getId)
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    private void archiveSessionInfo(final FilePath workspace,
                                    final Launcher launcher,
                                    final TaskListener listener,
                                    final Long sessionId) throws IOException, InterruptedException {
        // The zip is made as a temporary file in the workspace and is deleted in the finally block
        // whether archiving succeeds or not.
        FilePath sessionArchive = workspace.createTempFile("allure-testops-session", ".zip");
        try {
            FilePath sessionFilePath = AllureJenkinsUtils.getAllureSessionPath(workspace, sessionId);
            sessionFilePath.zip(sessionArchive);
            Map<String, String> files = new HashMap<>();
            // The archive entry is named allure-testops-session-<id>.zip and points at the
            // temporary file's name in the workspace.
            files.put(String.format("allure-testops-session-%s.zip", sessionId), sessionArchive.getName());
            run.getArtifactManager().archive(workspace, launcher, new BuildListenerAdapter(listener), files);
            // The session folder is removed only after the archive call has returned.
            sessionFilePath.deleteRecursive();
        } finally {
            sessionArchive.delete();
        }
    }

    // Applies the change to the run's AllureBuildAction and replaces the action on the run; when
    // the run has none, nothing happens.
    private void updateAllureBuildAction(final Consumer<AllureBuildAction> consumer) {
        Optional.ofNullable(run.getAction(AllureBuildAction.class))
                .ifPresent(action -> {
                    consumer.accept(action);
                    run.replaceAction(action);
                });
    }
}
