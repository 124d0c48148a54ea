/*
 * Builds the event and request objects the uploader sends, and configures the directory watcher.
 * Blank names are replaced with random UUIDs, so each event or job always carries a non-blank
 * name. Start events also take the process environment as execution variables, added to any that
 * the caller supplied.
 */
package io.qameta.allure.ee.uploader.util;

import com.ixriza.client.DirectoryWatcher;
import com.ixriza.client.dto.Job;
import com.ixriza.client.dto.CreateLaunchEvent;
import com.ixriza.client.dto.ExecutionVariable;
import com.ixriza.client.dto.StartExecutionEvent;
import com.ixriza.client.dto.StopExecutionEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Upload utils.
 */
public final class UploaderUtils {

    private UploaderUtils() {
        throw new IllegalStateException("do not instance");
    }

    /**
     * Each call stamps the current time and a fresh random external id, so two calls never produce
     * equal events.
     */
    public static StartExecutionEvent getExecutionStartEvent(final Long launchId,
                                                             final Long jobId,
                                                             final String executionName,
                                                             final String executionUrl,
                                                             final Set<ExecutionVariable> executionVariables) {
        // Only environment entries whose key and value are both 1 to 255 characters long become
        // variables. Empty or longer ones are dropped. The given variables are kept beside them.
        final Set<ExecutionVariable> variables = System.getenv().entrySet().stream()
                .filter(entry -> isNotEmptyAndLess256Symbols(entry.getKey()))
                .filter(entry -> isNotEmptyAndLess256Symbols(entry.getValue()))
                .map(UploaderUtils::toVariable).collect(Collectors.toCollection(() -> new HashSet<>(executionVariables)));

        return new StartExecutionEvent()
                .setName(getName(executionName))
                .setJobId(jobId)
                .setLaunchId(launchId)
                .setUrl(executionUrl)
                .setTimestamp(System.currentTimeMillis())
                .setExternalId(UUID.randomUUID().toString())
                .setVariables(variables);
    }

    public static StopExecutionEvent createStopExecutionEvent(final Long executionId) {
        return new StopExecutionEvent()
                .setExecutionId(executionId)
                .setTimestamp(System.currentTimeMillis());
    }

    public static CreateLaunchEvent createLaunchScheduleEvent(final Long projectId,
                                                              final String name,
                                                              final List<String> tags) {
        // The tags list is passed through as given, so null or empty stays that way.
        return new CreateLaunchEvent()
                .setProjectId(projectId)
                .setName(getName(name))
                .setTags(tags);
    }

    public static Job getJob(final Long projectId,
                             final String name,
                             final String externalId,
                             final String url,
                             final String executor) {
        // The external id falls back to the job name, which may itself be a generated UUID.
        // Example: name "build" with a blank external id gives external id "build". With both
        // blank, name and external id share one UUID.
        final String jName = getName(name);
        return new Job()
                .setProjectId(projectId)
                .setName(jName)
                .setExternalId(getName(externalId, jName))
                .setUrl(url)
                .setType(getExecutor(executor));
    }

    public static String getLaunchLink(final String endpoint, final Long launchId) {
        // Example: endpoint "a" with launch 42 gives "a/launch/42".
        return String.format("%slaunch/%s", ConnectionUtils.addSlashIfMissing(endpoint), launchId);
    }

    public static DirectoryWatcher createDirectoryWatcher(final int threadsCount,
                                                          final int batchSize,
                                                          final int processInterval,
                                                          final int indexInterval,
                                                          final int delayInterval,
                                                          final int maxDepth) {
        // All three intervals are read as seconds, and maxDepth limits how deep the watcher looks
        // into each folder.
        final DirectoryWatcher watcher = new DirectoryWatcher();
        watcher.setMaxDepth(maxDepth);
        watcher.setBatchSize(batchSize);
        watcher.setProcessInterval(processInterval, TimeUnit.SECONDS);
        watcher.setIndexInterval(indexInterval, TimeUnit.SECONDS);
        watcher.setDelayInterval(delayInterval, TimeUnit.SECONDS);
        watcher.setUploadThreadsCount(threadsCount);
        return watcher;
    }

    private static String getName(final String name) {
        // Blank covers null, empty and whitespace-only, so "  " is also replaced with a new random
        // UUID.
        return StringUtils.isNotBlank(name) ? name : UUID.randomUUID().toString();
    }

    private static String getName(final String name, final String replacement) {
        // The replacement is itself checked, and if it is blank too, a UUID is used instead.
        return StringUtils.isNotBlank(name) ? name : getName(replacement);
    }

    private static String getExecutor(final String executor) {
        // A blank executor falls back to "local".
        return StringUtils.isNotBlank(executor) ? executor : "local";
    }

    private static ExecutionVariable toVariable(final Map.Entry<String, String> entry) {
        return new ExecutionVariable().setName(entry.getKey()).setValue(entry.getValue());
    }

    private static boolean isNotEmptyAndLess256Symbols(final String value) {
        // Length counts UTF-16 chars, so a value of exactly 255 chars passes and one of 256 is
        // dropped.
        return StringUtils.isNotEmpty(value) && value.length() < 256;
    }

}
