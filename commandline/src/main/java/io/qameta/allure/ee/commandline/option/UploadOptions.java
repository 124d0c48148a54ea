/*
 * Settings that tune the uploader and the wait in UploadCommand. Each takes its default from its
 * field initializer, since none has a descriptionKey for the environment provider. UploadCommand
 * passes the first six to setUploadOptions in declaration order; timeout controls only how long
 * that command blocks.
 */
package io.qameta.allure.ee.commandline.option;

import picocli.CommandLine;

public class UploadOptions {

    @CommandLine.Option(names = {"--threadsCount"}, description = "This is a threads count for upload.")
    private int threadsCount = 2;

    @CommandLine.Option(names = {"--batchSize"}, description = "This is a batch size for upload.")
    private int batchSize = 25;

    @CommandLine.Option(names = {"--processInterval"}, description = "This is a process interval in a seconds for upload.")
    private int processInterval = 2;

    @CommandLine.Option(names = {"--indexInterval"}, description = "This is a index interval for upload.")
    private int indexInterval = 1;

    /**
     * Defaults to 0 through Java field initialization.
     */
    @CommandLine.Option(names = {"--delayInterval"}, description = "This is a delay interval for upload.")
    private int delayInterval;

    @CommandLine.Option(names = {"--maxDepth"}, description = "This is a max depth of search for directory watcher.")
    private int maxDepth = 1;

    /**
     * 86400 seconds is 24 hours; zero or a negative value ends the wait at once.
     */
    @CommandLine.Option(names = {"--timeout"}, description = "This is timout in seconds for directory watcher activity.")
    private long timeout = 86400;

    public int getThreadsCount() {
        return threadsCount;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getProcessInterval() {
        return processInterval;
    }

    public int getIndexInterval() {
        return indexInterval;
    }

    public int getDelayInterval() {
        return delayInterval;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public long getTimeout() {
        return timeout;
    }
}
