/*
 * Starts a per-job upload session before the job's tasks run, then streams result files to the
 * server while the job executes. call() opens the session through AllureOperations and stores its
 * id in the current result's custom build data. If the server returns test cases, it also writes a
 * test plan file and stores that plan's path and ids. It then registers a DirectoryWatcher in
 * DirectoryWatcherHolder under the job result key, passing files already present as ignored. The
 * watcher's callback is uploadFiles, which uses the operations, logger and watcher fields set by
 * call(), so call() must run first; AllureStopUploaderTask later reads the same custom data and
 * holder entry to finish the session.
 */
package io.qameta.allure.bamboo.ee;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.CustomPreBuildAction;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.error.SimpleErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.task.AbstractBuildTask;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.qameta.allure.bamboo.ee.config.AllureServerConfig;
import io.qameta.allure.bamboo.ee.config.AllureUploadConfig;
import io.qameta.allure.bamboo.ee.util.AllureBambooUtils;
import io.qameta.allure.bamboo.ee.util.AllureServerUtils;
import com.ixriza.ci.AllureContext;
import com.ixriza.ci.AllureOperations;
import com.ixriza.ci.OperationResult;
import com.ixriza.ci.UploadSession;
import com.ixriza.client.DirectoryWatcher;
import com.ixriza.client.dto.TestCaseInfo;
import io.qameta.allure.testfilter.TestPlanV1_0;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom pre build action.
 * Will starts DirectoryWatcher to track uploading of the files and starts an upload session in Allure Server.
 * Custom build variable ALLURE_SESSION_ID will be set for AllureStopUploaderTask#call()
 */
public class AllureStartUploaderTask extends AbstractBuildTask implements CustomPreBuildAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(AllureStartUploaderTask.class);
    /**
     * Set in call() and read later by uploadFiles from the watcher callback, so these must outlive
     * call() as instance fields.
     */
    private AllureOperations operations;
    private DirectoryWatcher watcher;
    private AllureLogger logger;

    private final BuildLoggerManager buildLoggerManager;

    public AllureStartUploaderTask(@ComponentImport BuildLoggerManager buildLoggerManager) {
        this.buildLoggerManager = buildLoggerManager;
    }

    /**
     * Accepts any configuration: the returned collection is always empty.
     */
    @Nullable
    public ErrorCollection validate(final BuildConfiguration buildConfiguration)
    {
        return new SimpleErrorCollection();
    }

    /**
     * Returns the context unchanged on every path; work happens only for a job with a parent
     * context whose server config is enabled, and any exception after the logger is created is
     * logged and kept from leaving call().
     */
    @Override
    @NotNull
    public BuildContext call() {
        final BuildContext parentContext = buildContext.getParentBuildContext();
        if (parentContext == null) {
            return buildContext;
        }
        // Server settings come from the parent definition, while upload settings such as result
        // paths come from the job's own definition.
        AllureServerConfig serverConfig = new AllureServerConfig(parentContext.getBuildDefinition());
        AllureUploadConfig uploadConfig = new AllureUploadConfig(buildContext.getBuildDefinition());

        if (serverConfig.isDisabled()) {
            return buildContext;
        }
        // This is the map AllureStopUploaderTask later reads ALLURE_SESSION_ID from.
        Map<String, String> customBuildData = buildContext.getCurrentResult().getCustomBuildData();
        logger = initLogger(buildContext.getPlanResultKey());
        AllureContext context = new AllureBambooBuildContext(buildContext);

        try {
            operations = AllureServerUtils.createAllureOperations(serverConfig.getEndpoint(), serverConfig.getToken());
            OperationResult<UploadSession> sessionResponse = operations.startUploadSession(AllureBambooUtils.getJobRun(buildContext), context);
            if (sessionResponse.isUnsuccessful()) {
                throw new AllurePluginException(sessionResponse.getErrorMessage());
            }

            UploadSession session = sessionResponse.getData();
            // Stored as text, because custom build data holds only strings.
            customBuildData.put(AllureConstants.ALLURE_SESSION_ID, Objects.toString(session.getSessionId()));

            OperationResult<List<TestCaseInfo>> testCasesResponse = operations.getTestPlan(session);
            if (testCasesResponse.isUnsuccessful()) {
                throw new AllurePluginException(testCasesResponse.getErrorMessage());
            }

            // An empty case list writes no file and sets no plan variables.
            if (!testCasesResponse.getData().isEmpty()) {
                saveTestPlan(testCasesResponse.getData());
            }

            List<Path> resultsPath = AllureBambooUtils.getResultsPaths(uploadConfig, buildContext);
            resultsPath.forEach(path -> logger.info("Watching on [%s] for session [%d]", path.toAbsolutePath(), session.getSessionId()));
            // Files present before watching starts are gathered recursively; a directory that
            // cannot be walked adds none, because listFiles swallows the IOException.
            List<Path> ignoredFiles = resultsPath.stream()
                    .flatMap(this::listFiles)
                    .collect(Collectors.toList());
            logger.debug("Files ignored [%d] for session [%d] ", ignoredFiles.size(), session.getSessionId());

            // Keyed by the job result key, the same key the stop task uses to find and remove the
            // watcher; an existing watcher for that key is reused.
            watcher = DirectoryWatcherHolder.createDirectoryWatcher(buildContext.getResultKey().getKey(), serverConfig);
            watcher.setIgnoredFiles(ignoredFiles);
            // Uploads run in the watcher callback, outside this try block, so their failures are
            // handled inside uploadFiles instead.
            watcher.watch(results -> uploadFiles(session, results), resultsPath.toArray(new Path[0]));
        } catch (Exception e) {
            // By this point the session id may already be in custom data, so the stop task can
            // still try to close the session.
            logger.error("Directory watcher starting failed", e);
        }
        return buildContext;
    }

    /**
     * Uses a null build logger when no manager was injected; AllureLogger gets LOGGER as well.
     */
    @NotNull
    private AllureLogger initLogger(PlanResultKey resultKey) {
        BuildLogger buildLogger = buildLoggerManager != null ? buildLoggerManager.getLogger(resultKey) : null;
        return new AllureLogger(LOGGER, buildLogger, true);
    }

    /**
     * Called by the watcher with each batch of files; an unsuccessful result or any exception is
     * logged and rethrown wrapped in AllurePluginException, and the finally block always logs the
     * watcher's running counts.
     */
    private void uploadFiles(UploadSession session, List<Path> files) {
        try {
            logger.debug("Start uploading [%d] files for session [%d]", files.size(), session.getSessionId());
            OperationResult<Void> result = operations.uploadFiles(session, files);
            if (result.isUnsuccessful()) {
                throw new AllurePluginException(result.getErrorMessage());
            }
        } catch (Exception e) {
            logger.error("Can not upload files", e);
            throw new AllurePluginException("Can not upload files", e);
        } finally {
            logger.debug("Finish uploading files for session [%d]: indexed [%d], processed [%d], errors [%d]",
                    session.getSessionId(),
                    watcher.getIndexedFiles().size(),
                    watcher.getProcessedFiles().size(),
                    watcher.getErrors().size());
        }
    }

    /**
     * Writes the plan as JSON to .allure-ee/testplan.json under the working directory, replacing
     * any earlier file, and stores its absolute path and a comma-joined id list in custom build
     * data.
     */
    private void saveTestPlan(List<TestCaseInfo> testCases) throws IOException {
        Path allureMetaPath = Paths.get(AllureBambooUtils.getWorkingDirectory(buildContext)).resolve(".allure-ee");
        Files.createDirectories(allureMetaPath);
        Path testPlanPath = allureMetaPath.resolve("testplan.json");
        if (Objects.nonNull(testCases) && !testCases.isEmpty()) {
            Files.createDirectories(allureMetaPath);
            TestPlanV1_0 testPlan = new TestPlanV1_0()
                    .setTests(testCases.stream().map(this::convert).collect(Collectors.toList()));
            Files.write(testPlanPath, new ObjectMapper().writeValueAsBytes(testPlan));
            logger.info("Test plan with [%d] tests created at [%s]", testPlan.getTests().size(), testPlanPath);
            buildContext.getCurrentResult().getCustomBuildData().put(AllureConstants.ALLURE_TESTPLAN_PATH, testPlanPath.toAbsolutePath().toString());

            // For example, cases with ids 12 and 7 give "12,7" in plan order; null ids are
            // skipped.
            List<String> ids = testPlan.getTests().stream()
                    .map(TestPlanV1_0.TestCase::getId)
                    .filter(Objects::nonNull)
                    .map(Objects::toString)
                    .collect(Collectors.toList());
            String idsString = String.join(",", ids);
            buildContext.getCurrentResult().getCustomBuildData().put(AllureConstants.ALLURE_TESTPLAN_IDS, idsString);
        }
    }

    /**
     * The numeric id becomes its decimal string; the selector passes through unchanged.
     */
    private TestPlanV1_0.TestCase convert(TestCaseInfo testCase) {
        return new TestPlanV1_0.TestCase()
                .setId(Long.toString(testCase.getId()))
                .setSelector(testCase.getSelector());
    }

    /**
     * Keeps only regular files found at any depth below path; a root that cannot be walked yields
     * an empty stream instead of failing call().
     */
    private Stream<Path> listFiles(Path path) {
        try {
            return Files.walk(path)
                    .filter(file -> Files.isRegularFile(file));
        } catch (IOException e) {
            return Stream.empty();
        }
    }

}
