/*
 * Checks DirectoryWatcher, which indexes new files in watched folders and hands them in batches to
 * a callback. Each test configures a watcher with depth 1, batches of 2, fast index and process
 * intervals and a chosen delay. It then calls watch, writes files, shuts the watcher down, and
 * inspects its indexed, processed and error collections. The callbacks collect into thread-safe
 * lists because they run while the test thread reads them.
 */
package com.ixriza.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DirectoryWatcherTest {

    @TempDir
    Path results;

    private DirectoryWatcher watcher(final int delaySeconds) {
        final DirectoryWatcher watcher = new DirectoryWatcher();
        watcher.setMaxDepth(1);
        watcher.setBatchSize(2);
        // Millisecond index and process intervals keep the tests fast, while the delay is in
        // seconds, so one test can hold files back for a minute.
        watcher.setIndexInterval(1, TimeUnit.MILLISECONDS);
        watcher.setProcessInterval(10, TimeUnit.MILLISECONDS);
        watcher.setDelayInterval(delaySeconds, TimeUnit.SECONDS);
        watcher.setUploadThreadsCount(2);
        return watcher;
    }

    @Test
    void handsNewFilesOverInBatchesAndSkipsIgnoredAndDeepOnes() throws Exception {
        // A file that exists before watch starts and is listed as ignored must never be handed
        // over.
        final Path existing = Files.writeString(results.resolve("existing.json"), "{}");
        final List<List<Path>> batches = new CopyOnWriteArrayList<>();
        final DirectoryWatcher watcher = watcher(0);
        watcher.setIgnoredFiles(List.of(existing));
        watcher.watch(batches::add, results);

        for (int i = 0; i < 3; i++) {
            Files.writeString(results.resolve(i + "-result.json"), "{}");
        }
        // deep.json sits one folder down, beyond max depth 1, so it is expected not to be indexed;
        // the three top-level files make the expected count of 3.
        Files.writeString(Files.createDirectories(results.resolve("nested")).resolve("deep.json"), "{}");
        final long deadline = System.currentTimeMillis() + 5000;
        // The test polls for up to five seconds, since the watcher processes files on its own
        // schedule.
        while (watcher.getProcessedFiles().size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        watcher.shutdown();
        assertTrue(watcher.awaitTermination(5, TimeUnit.SECONDS));

        assertEquals(3, watcher.getIndexedFiles().size());
        assertEquals(3, watcher.getProcessedFiles().size());
        // Three files in batches of at most 2 means at least two batches, for example 2 and then
        // 1.
        assertTrue(batches.stream().allMatch(batch -> batch.size() <= 2), batches.toString());
        assertTrue(batches.stream().flatMap(List::stream).noneMatch(file -> file.endsWith("existing.json")));
    }

    @Test
    void waitsTheDelayAndDrainsOnShutdown() throws Exception {
        final List<Path> handed = new CopyOnWriteArrayList<>();
        // A 60-second delay keeps the new file indexed but not yet handed over after the 300 ms
        // wait.
        final DirectoryWatcher watcher = watcher(60);
        watcher.watch(handed::addAll, results);
        Files.writeString(results.resolve("late.json"), "{}");
        Thread.sleep(300);
        assertEquals(1, watcher.getIndexedFiles().size());
        assertTrue(handed.isEmpty());

        // Shutdown must still hand the waiting file over, without waiting out the delay, before
        // awaitTermination returns.
        watcher.shutdown();
        assertTrue(watcher.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(List.of(results.resolve("late.json")), handed);
    }

    @Test
    void countsTheFilesOfAFailedBatchAsErrors() throws Exception {
        final DirectoryWatcher watcher = watcher(0);
        watcher.addIgnoredFiles(List.of());
        // The callback always throws, so the only batch fails.
        watcher.watch(files -> {
            throw new IllegalStateException("upload failed");
        }, results);
        Files.writeString(results.resolve("broken.json"), "{}");
        // Shutting down right after the write must still process the file. The failed batch counts
        // as one error and the file is not marked processed. The result of awaitTermination is not
        // asserted, and shutdownNow then stops whatever is still running.
        watcher.shutdown();
        watcher.awaitTermination(5, TimeUnit.SECONDS);
        watcher.shutdownNow();
        assertEquals(1, watcher.getErrors().size());
        assertTrue(watcher.getProcessedFiles().isEmpty());
    }
}
