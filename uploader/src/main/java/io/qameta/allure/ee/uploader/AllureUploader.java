/*
 * Drives one upload session against a results server through a client built once in the
 * constructor. A caller first resolves a launch and an execution, either finding them by id or
 * building new ones. Then startUploader announces the execution, keeps the returned id and a
 * directory watcher in fields, and the watcher calls uploadFiles with batches of files.
 * stopUploader later drains that watcher and sends the stop event. startUploader must run before
 * stopUploader and uploadFiles, because all three share the executionId and watcher fields.
 */
package io.qameta.allure.ee.uploader;

import com.ixriza.client.DirectoryWatcher;
import com.ixriza.client.ServerClient;
import com.ixriza.client.dto.Execution;
import com.ixriza.client.dto.Job;
import com.ixriza.client.dto.Launch;
import com.ixriza.client.dto.ExecutionVariable;
import com.ixriza.client.dto.StartExecutionEvent;
import io.qameta.allure.ee.uploader.util.ConnectionUtils;
import io.qameta.allure.ee.uploader.util.UploaderUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Execution upload util.
 */
public class AllureUploader {

    /**
     * Stop waits up to this many minutes for the watcher to finish.
     */
    private static final int TERMINATION_TIMEOUT = 5;
    private static final String CAN_NOT_UPLOAD_FILES = "Can't upload files";

    private final AllureUploadLogger logger;
    /**
     * These defaults apply unless setUploadOptions runs before startUploader. The three intervals
     * are read as seconds when the watcher is built.
     */
    private int threadsCount = 2;
    private int batchSize = 25;
    private int processInterval = 2;
    private int indexInterval = 1;
    private int delayInterval = 0;
    private int maxDepth = 1;

    private final String endpoint;
    private final Long projectId;
    private final ServerClient serverClient;
    /**
     * Both stay null until startUploader sets them, and each later start on this instance replaces
     * them.
     */
    private DirectoryWatcher watcher;
    private Long executionId;

    public AllureUploader(final Long projectId,
                          final String endpoint,
                          final String username,
                          final String password,
                          final String token,
                          final boolean validateSsl) {
        this.logger = new AllureUploadLogger();
        this.projectId = projectId;
        this.endpoint = endpoint;
        // A non-null token selects token auth. Otherwise the username and password are used.
        this.serverClient = ConnectionUtils.createServerClient(endpoint, username, password, token, validateSsl);
    }

    /**
     * These values are stored without checks and only take effect on the next startUploader call.
     */
    public void setUploadOptions(final int threadsCount,
                                 final int batchSize,
                                 final int processInterval,
                                 final int indexInterval,
                                 final int delayInterval,
                                 final int maxDepth) {
        this.threadsCount = threadsCount;
        this.batchSize = batchSize;
        this.processInterval = processInterval;
        this.indexInterval = indexInterval;
        this.delayInterval = delayInterval;
        this.maxDepth = maxDepth;
    }

    public Launch prepareLaunch(final Long launchId,
                                final String launchName,
                                final List<String> tags) {
        try {
            // A null launchId skips the lookup. A lookup that yields null also ends up creating a
            // new launch, because Optional.map turns null into empty.
            return findLaunch(launchId).orElseGet(() -> createLaunch(launchName, tags));
        } catch (Exception e) {
            logger.error("Could not prepare launch", e);
            throw new AllureUploadException("Can not prepare launch", e);
        }
    }

    public Execution prepareExecution(final Long launchId,
                                      final Long executionId,
                                      final String executionName,
                                      final String executionUrl,
                                      final String jobName,
                                      final String jobExternalId,
                                      final String jobUrl,
                                      final String jobExecutor) {
        try {
            // A found execution still has its name and URL overwritten with the given values, even
            // when those are null. Example: a found execution named "old", called with "new",
            // comes back named "new".
            final Execution execution = findExecution(executionId).orElseGet(
                    () -> createExecution(launchId, executionName, executionUrl, jobName,
                            jobExternalId, jobUrl, jobExecutor));
            return execution.setName(executionName).setUrl(executionUrl);
        } catch (Exception e) {
            logger.error("Could not prepare execution", e);
            throw new AllureUploadException("Can not create execution", e);
        }
    }

    /**
     * Any failure is logged and rethrown as AllureUploadException, so the caller knows that
     * watching did not start.
     */
    public void startUploader(final Execution execution,
                              final Set<ExecutionVariable> variables,
                              final boolean ignoreExisting,
                              final List<Path> resultsPath) {
        try {
            final StartExecutionEvent startExecutionEvent = UploaderUtils.getExecutionStartEvent(
                    execution.getLaunchId(), execution.getJob().getId(), execution.getName(), execution.getUrl(),
                    variables);
            // A new execution built by createExecution has no id, so its start event goes out
            // without one. The server's reply then supplies the id used from here on.
            Optional.ofNullable(execution.getId()).ifPresent(startExecutionEvent::setExecutionId);

            executionId = serverClient.startExecution(startExecutionEvent).getId();
            resultsPath.forEach(path -> logger.info("Watching on [%s] for execution [%d]", path, executionId));

            logger.debug("Upload properties: Threads count:%d, Batch size:%d, Process interval: %d," +
                            "  Index interval: %d, Delay interval:%d Max depth: %d, Project id: %d",
                    threadsCount, batchSize, processInterval, indexInterval, delayInterval, maxDepth, projectId);

            watcher = UploaderUtils.createDirectoryWatcher(
                    threadsCount, batchSize, processInterval, indexInterval, delayInterval, maxDepth);
            if (ignoreExisting) {
                // Files already present are snapshotted before watching starts, so only files that
                // appear later are uploaded.
                watcher.addIgnoredFiles(listOfFiles(resultsPath));
            }
            // The lambda reads the executionId field each time it runs, not a copy taken here.
            watcher.watch(files -> uploadFiles(files, executionId), resultsPath.toArray(new Path[0]));
        } catch (Exception e) {
            logger.error("Can't start uploader", e);
            throw new AllureUploadException("Can't start uploader", e);
        }
    }

    public void stopUploader() {
        try {
            // Steps run in order: graceful shutdown, a bounded wait, then a forced stop, then the
            // counts, then the stop event. A failure in any step skips the ones after it,
            // including the stop event. Unlike startUploader, failures here are only logged, not
            // rethrown.
            watcher.shutdown();
            watcher.awaitTermination(TERMINATION_TIMEOUT, TimeUnit.MINUTES);
            watcher.shutdownNow();
            logger.info("Execution [%d] total indexed [%d], processed [%d], errors [%d]", executionId,
                    watcher.getIndexedFiles().size(), watcher.getProcessedFiles().size(),
                    watcher.getErrors().size());
            serverClient.stopExecution(UploaderUtils.createStopExecutionEvent(executionId));
        } catch (Exception e) {
            logger.error("Can't stop uploader", e);
        }
    }

    /**
     * The watcher calls this for each batch. Failures are logged and rethrown to it, and the
     * finally block logs the watcher's running counts whether or not the upload succeeded.
     */
    private void uploadFiles(final List<Path> files, final Long executionId) {
        try {
            logger.debug("Start uploading [%s] files for execution [%s]", files.size(), executionId);
            serverClient.uploadFiles(executionId, files);
        } catch (Exception e) {
            logger.error(CAN_NOT_UPLOAD_FILES, e);
            throw new AllureUploadException(CAN_NOT_UPLOAD_FILES, e);
        } finally {
            logger.debug(
                    "Finish uploading files for execution [%s]: indexed [%s], processed [%s], errors [%s]",
                    executionId, watcher.getIndexedFiles().size(), watcher.getProcessedFiles().size(),
                    watcher.getErrors().size());
        }
    }

    private Optional<Launch> findLaunch(final Long launchId) {
        return Optional.ofNullable(launchId).map(serverClient::findLaunch);
    }

    private Launch createLaunch(final String name, final List<String> tags) {
        final Launch launch = serverClient
                .createLaunch(UploaderUtils.createLaunchScheduleEvent(projectId, name, tags));
        final String launchLink = UploaderUtils.getLaunchLink(endpoint, launch.getId());
        logger.debug("Allure Launch [%s]", launchLink);
        return launch;
    }

    private Optional<Execution> findExecution(final Long executionId) {
        return Optional.ofNullable(executionId).map(serverClient::findExecution);
    }

    /**
     * Only the job is resolved on the server here. The returned execution exists only locally
     * until startUploader announces it.
     */
    private Execution createExecution(final Long launchId,
                                      final String executionName,
                                      final String executionUrl,
                                      final String jobName,
                                      final String jobExternalId,
                                      final String jobUrl,
                                      final String jobExecutor) {
        final Job job = serverClient.findOrCreateJob(
                UploaderUtils.getJob(projectId, jobName, jobExternalId, jobUrl, jobExecutor));
        logger.debug("Allure Job [%s] found", job.getId());
        return new Execution()
                .setLaunchId(launchId)
                .setUrl(executionUrl)
                .setName(executionName)
                .setJob(job);
    }

    /**
     * This walk has no depth limit and does not use maxDepth. It collects only regular files, so
     * folders themselves are never ignored entries. A folder that does not exist yet has none.
     */
    private List<Path> listOfFiles(final List<Path> directories) throws IOException {
        final List<Path> files = new ArrayList<>();
        for (Path directory : directories) {
            if (Files.isDirectory(directory)) {
                try (Stream<Path> walk = Files.walk(directory)) {
                    walk.filter(Files::isRegularFile).forEach(files::add);
                }
            }
        }
        return files;
    }

}
