/*
 * Two scheduled passes share one scheduler thread: index walks each folder and records newly seen
 * files as pending, and process takes pending files that have waited long enough, splits them into
 * batches and submits them to the upload pool. A path stays in indexedFiles for good, so each path
 * is handed over at most once. watch must run before shutdown, shutdownNow or awaitTermination,
 * since it creates the executors they use.
 */
package com.ixriza.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Indexes the regular files that appear in the watched folders (down to the max depth), and hands
 * those that have waited the delay to the consumer in batches, on the upload threads. Ignored files
 * are never indexed. A batch whose consumer throws counts its files as errors. On shutdown the
 * folders are indexed once more and everything left is handed over before the threads end.
 */
public class DirectoryWatcher {

    /**
     * Passed to Files.walk, so 1 covers only the folders' direct children.
     */
    private int maxDepth = 1;

    private int batchSize = 25;

    /**
     * Used both as the first delay and as the gap between process passes.
     */
    private long processIntervalMillis = 2000;

    private long indexIntervalMillis = 1000;

    /**
     * Defaults to 0, so a file is ready at the first process pass after it is indexed.
     */
    private long delayIntervalMillis;

    private int uploadThreadsCount = 2;

    /**
     * Holds absolute, normalized paths so a file given in any spelling is matched.
     */
    private final Set<Path> ignoredFiles = ConcurrentHashMap.newKeySet();

    /**
     * Path to the time it was first seen; entries are never removed, which stops a file being
     * indexed twice.
     */
    private final Map<Path, Long> indexedFiles = new ConcurrentHashMap<>();

    /**
     * Indexed files not yet put in a batch, with the same index time.
     */
    private final Map<Path, Long> pendingFiles = new ConcurrentHashMap<>();

    private final Set<Path> processedFiles = ConcurrentHashMap.newKeySet();

    private final Set<Path> errors = ConcurrentHashMap.newKeySet();

    private ScheduledExecutorService scheduler;

    private ExecutorService uploaders;

    private Consumer<List<Path>> consumer;

    private Path[] directories;

    public void setMaxDepth(final int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public void setBatchSize(final int batchSize) {
        this.batchSize = batchSize;
    }

    public void setProcessInterval(final int interval, final TimeUnit unit) {
        this.processIntervalMillis = unit.toMillis(interval);
    }

    public void setIndexInterval(final int interval, final TimeUnit unit) {
        this.indexIntervalMillis = unit.toMillis(interval);
    }

    public void setDelayInterval(final int interval, final TimeUnit unit) {
        this.delayIntervalMillis = unit.toMillis(interval);
    }

    public void setUploadThreadsCount(final int uploadThreadsCount) {
        this.uploadThreadsCount = uploadThreadsCount;
    }

    public void setIgnoredFiles(final List<Path> files) {
        ignoredFiles.clear();
        addIgnoredFiles(files);
    }

    public void addIgnoredFiles(final List<Path> files) {
        files.forEach(file -> ignoredFiles.add(normalize(file)));
    }

    public void watch(final Consumer<List<Path>> consumer, final Path... directories) {
        this.consumer = consumer;
        this.directories = directories;
        // A count below 1 still gives one thread; the index gap below gets the same floor of 1 ms.
        this.uploaders = Executors.newFixedThreadPool(Math.max(1, uploadThreadsCount));
        // A single scheduler thread, so an index pass and a process pass never run at the same
        // time.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(this::index, 0, Math.max(1, indexIntervalMillis), TimeUnit.MILLISECONDS);
        // Indexing starts at once, while the first process pass waits one process interval.
        scheduler.scheduleWithFixedDelay(() -> process(false), processIntervalMillis,
                Math.max(1, processIntervalMillis), TimeUnit.MILLISECONDS);
    }

    /**
     * Stops watching, indexes the folders a last time and hands over every file left; the upload
     * threads end once those batches are done.
     */
    public void shutdown() {
        // Waits up to a minute for a running pass to end; on interrupt the flag is set again and
        // the final pass still runs.
        scheduler.shutdown();
        try {
            scheduler.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // process(true) ignores the delay, so files found in this last pass are handed over too.
        index();
        process(true);
        // Only stops new submissions; batches already queued still run, and awaitTermination waits
        // for them.
        uploaders.shutdown();
    }

    public boolean awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException {
        return uploaders.awaitTermination(timeout, unit);
    }

    public void shutdownNow() {
        scheduler.shutdownNow();
        uploaders.shutdownNow();
    }

    public Collection<Path> getIndexedFiles() {
        return indexedFiles.keySet();
    }

    public Collection<Path> getProcessedFiles() {
        return processedFiles;
    }

    public Collection<Path> getErrors() {
        return errors;
    }

    private void index() {
        // Taken once, so every file found in one pass gets the same time.
        final long now = System.currentTimeMillis();
        for (Path directory : directories) {
            if (!Files.isDirectory(directory)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(directory, maxDepth)) {
                // The ignore check comes before putIfAbsent, so ignored files never enter the
                // index; putIfAbsent returns null only for a path not seen before.
                files.filter(Files::isRegularFile)
                        .filter(file -> !ignoredFiles.contains(normalize(file)))
                        .filter(file -> indexedFiles.putIfAbsent(file, now) == null)
                        .forEach(file -> pendingFiles.put(file, now));
            } catch (IOException e) {
                // the folder changed while it was walked; the next pass indexes it again
            }
        }
    }

    private void process(final boolean all) {
        // With a 2000 ms delay at time 10000, readyBefore is 8000: a file indexed at 8000 goes
        // now, one indexed at 8001 waits for a later pass.
        final long readyBefore = System.currentTimeMillis() - delayIntervalMillis;
        final List<Path> ready = pendingFiles.entrySet().stream()
                .filter(entry -> all || entry.getValue() <= readyBefore)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // Removed before submission so a later pass can't pick them up again.
        ready.forEach(pendingFiles::remove);
        for (int from = 0; from < ready.size(); from += batchSize) {
            // With 60 ready files and a batch size of 25 this gives batches of 25, 25 and 10; each
            // is copied so the task holds its own list.
            final List<Path> batch = new ArrayList<>(ready.subList(from, Math.min(ready.size(), from + batchSize)));
            uploaders.submit(() -> upload(batch));
        }
    }

    private void upload(final List<Path> batch) {
        try {
            consumer.accept(batch);
            // Reached only if the consumer returns normally; any Exception puts the whole batch in
            // errors instead.
            processedFiles.addAll(batch);
        } catch (Exception e) {
            errors.addAll(batch);
        }
    }

    /**
     * Absolute then normalized, so "a/../b.json" and the absolute path of "b.json" compare equal.
     */
    private static Path normalize(final Path path) {
        return path.toAbsolutePath().normalize();
    }
}
