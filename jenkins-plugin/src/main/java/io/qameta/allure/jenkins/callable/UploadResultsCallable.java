/*
 * Runs on the node that holds the workspace and watches the configured result directories. Each
 * batch of files the watcher reports is uploaded to the session. invoke polls once a second until
 * a "finished" marker appears in the session's meta directory. Then it stops the watcher, waits
 * for pending batches, and writes the marker, a JSON status file and a log file into that
 * directory before returning the counts. The invoking thread and the upload callbacks share the
 * sessionLog buffer. Nothing in this class creates the marker before the polling loop exits, so
 * the loop relies on another party to write it.
 */
package io.qameta.allure.jenkins.callable;

import com.ixriza.ci.AllureOperations;
import com.ixriza.ci.OperationResult;
import com.ixriza.ci.UploadSession;
import com.ixriza.client.DirectoryWatcher;
import com.fasterxml.jackson.databind.ObjectMapper;

import hudson.remoting.VirtualChannel;

import io.qameta.allure.jenkins.AllurePlugin;
import io.qameta.allure.jenkins.AllurePluginException;
import io.qameta.allure.jenkins.config.AllureServerConfig;
import io.qameta.allure.jenkins.util.AllureJenkinsUtils;
import io.qameta.allure.jenkins.util.AllureServerUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import jenkins.MasterToSlaveFileCallable;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class UploadResultsCallable extends MasterToSlaveFileCallable<UploadResultsCallable.UploadStatus> {

    /**
     * Each log line is stamped with this pattern, down to milliseconds.
     */
    private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Collects every log line of the run. The finally block of invoke writes it to the log file
     * whatever the outcome.
     */
    private final StringBuffer sessionLog;
    private final AllureServerConfig config;
    /**
     * When false, files already present in the result directories at start are handed to the
     * watcher as ignored, so only files that appear later are uploaded.
     */
    private final boolean indexExistingFiles;
    private final UploadSession session;
    /**
     * Paths relative to the workspace root, resolved by getResultsPath.
     */
    private final List<String> results;

    public UploadResultsCallable(final UploadSession session,
                                 final boolean indexExistingFiles,
                                 final List<String> results,
                                 final AllureServerConfig config) {
        this.indexExistingFiles = indexExistingFiles;
        this.sessionLog = new StringBuffer();
        this.session = session;
        this.results = results;
        this.config = config;
    }


    @Override
    public UploadStatus invoke(final File workspace, final VirtualChannel virtualChannel) throws IOException {

        DirectoryWatcher watcher = AllureServerUtils.createDefaultDirectoryWatcher(config);

        AllureOperations operations = AllureServerUtils.createAllureOperations(config);

        Path root = workspace.toPath();

        List<Path> resultPaths = getResultsPath(root);
        // The snapshot is taken before watching starts. Its size is reported as the ignored count
        // in both the success and the failure status.
        List<Path> ignoredFiles = ignoreExistingFiles() ? AllureJenkinsUtils.listFiles(resultPaths) : new ArrayList<>();
        // The meta directory is created before the try block, so the finally block can always
        // write the log into it.
        Path meta = getAllureMetaDirectory(root, session.getSessionId());

        try {
            watcher.setIgnoredFiles(ignoredFiles);
            watcher.watch(files -> safeUploadFiles(session, files, operations), resultPaths.toArray(new Path[0]));

            // Each check goes through getFinishedFilePath, which calls createDirectories again; on
            // an existing directory that call does nothing.
            while (isUploadNotFinished(root, session.getSessionId())) {
                Thread.sleep(TimeUnit.SECONDS.toMillis(1));
            }

            // An orderly shutdown followed by a wait of up to 60 minutes lets in-flight batches
            // finish before the counts are read.
            watcher.shutdown();
            watcher.awaitTermination(60, TimeUnit.MINUTES);

            // Overwrites the marker with the text "true".
            updateFinishedFile(root, session.getSessionId());

            UploadStatus status = new UploadStatus().setIgnored(ignoredFiles.size())
                    .setIndexed(watcher.getIndexedFiles().size())
                    .setProcessed(watcher.getProcessedFiles().size())
                    .setErrors(watcher.getErrors().size());

            Files.write(meta.resolve(AllurePlugin.STATUS_FILE_NAME), new ObjectMapper().writeValueAsBytes(status));

            return status;
        } catch (Exception e) {
            log("Uploading error: %s", ExceptionUtils.getStackTrace(e));
            return new UploadStatus().setIgnored(ignoredFiles.size()).setFailed(true);
        } finally {
            Files.write(meta.resolve(AllurePlugin.LOG_FILE_NAME), sessionLog.toString().getBytes(StandardCharsets.UTF_8));
            // Runs even when an exception skipped the orderly shutdown, so the watcher is stopped
            // on every path out of the try block.
            watcher.shutdownNow();
        }
    }

    private boolean ignoreExistingFiles() {
        return !indexExistingFiles;
    }

    /**
     * Uploads one batch of files and logs how long it took. Files that have disappeared since the
     * watcher saw them are dropped first. Both an unsuccessful result and any other exception are
     * logged with the elapsed time and rethrown as AllurePluginException.
     */
    private void safeUploadFiles(final UploadSession session,
                                 final List<Path> files,
                                 final AllureOperations operations) {
        long start = System.currentTimeMillis();

        try {
            log("Uploading for [%s] files started...", files.size());

            List<Path> existing = files.stream()
                    .filter(Files::exists)
                    .collect(Collectors.toList());
            OperationResult<Void> result = operations.uploadFiles(session, existing);

            if (result.isUnsuccessful()) {
                // Thrown inside the try, so the catch below logs it and wraps it again as "Can't
                // upload files".
                throw new AllurePluginException(result.getErrorMessage());
            }

            log("Uploading finished in [%s ms] successfully...", System.currentTimeMillis() - start);
        } catch (Exception e) {
            String error = ExceptionUtils.getStackTrace(e);
            log("Uploading finished in [%s ms] with error: %s", System.currentTimeMillis() - start, error);
            throw new AllurePluginException("Can't upload files", e);
        }

    }


    /**
     * Each entry is resolved against the workspace. For example, root /ws and results
     * ["allure-results"] give /ws/allure-results.
     */
    private List<Path> getResultsPath(final Path root) {
        return results.stream()
                .map(root::resolve)
                .collect(Collectors.toList());
    }

    private boolean isUploadNotFinished(final Path root, final Long sessionId) throws IOException {
        Path finishedFile = getFinishedFilePath(root, sessionId);
        return Files.notExists(finishedFile);
    }

    private void updateFinishedFile(final Path root, final Long sessionId) throws IOException {
        Path finishedFile = getFinishedFilePath(root, sessionId);

        Files.write(finishedFile, Boolean.TRUE.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds root/META_PATH/<session file name> and creates it on every call, so the directory
     * exists before anything is written into it.
     */
    private Path getAllureMetaDirectory(final Path root, final Long sessionId) throws IOException {
        Path meta = root.resolve(AllurePlugin.META_PATH).resolve(AllureJenkinsUtils.getSessionFileName(sessionId));
        Files.createDirectories(meta);
        return meta;
    }

    private Path getFinishedFilePath(final Path root, final Long sessionId) throws IOException {
        return getAllureMetaDirectory(root, sessionId).resolve(AllurePlugin.FINISHED_FILE_NAME);
    }

    /**
     * The text is a String.format pattern filled from args. Each line becomes "[time] [thread id]
     * message".
     */
    private void log(String text, Object... args) {
        final String message = String.format(text, args);
        final String time = LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis()));
        sessionLog.append(String.format("[%s] [%s] %s", time, Thread.currentThread().getId(), message)).append("\n");
    }


    /**
     * Counts returned from the node to the caller; Serializable so the object can cross the
     * remoting channel. invoke also writes it as JSON. All counts start at zero and failed starts
     * false. Each setter returns this, so calls can be chained.
     */
    public static class UploadStatus implements Serializable {

        private int ignored = 0;

        private int indexed = 0;

        private int errors = 0;

        private int processed = 0;

        private boolean failed;

        public UploadStatus() {
        }

        public int getIgnored() {
            return ignored;
        }

        public UploadStatus setIgnored(int ignored) {
            this.ignored = ignored;
            return this;
        }

        public int getIndexed() {
            return indexed;
        }

        public UploadStatus setIndexed(int indexed) {
            this.indexed = indexed;
            return this;
        }

        public int getErrors() {
            return errors;
        }

        public UploadStatus setErrors(int errors) {
            this.errors = errors;
            return this;
        }

        public int getProcessed() {
            return processed;
        }

        public UploadStatus setProcessed(int processed) {
            this.processed = processed;
            return this;
        }

        public boolean isFailed() {
            return failed;
        }

        public UploadStatus setFailed(final boolean failed) {
            this.failed = failed;
            return this;
        }
    }

}
