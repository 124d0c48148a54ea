/*
 * Static registry that carries each job's DirectoryWatcher from the start task to the stop task,
 * keyed by the build result key. Lookups hold the read lock, while adds and removals hold the
 * write lock around a ConcurrentHashMap. createDirectoryWatcher returns the watcher already
 * registered for a key, or builds one from the server config and registers it.
 */
package io.qameta.allure.bamboo.ee;

import io.qameta.allure.bamboo.ee.config.AllureServerConfig;
import io.qameta.allure.bamboo.ee.util.AllureServerUtils;
import com.ixriza.client.DirectoryWatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;

public final class DirectoryWatcherHolder {

    /**
     * Entries stay until removeDirectoryWatcher is called, which the stop task does once the
     * watcher has shut down.
     */
    private static Map<String, DirectoryWatcher> watchers = new ConcurrentHashMap<>();
    private static final ReadWriteLock lock = new ReentrantReadWriteLock();


    private DirectoryWatcherHolder(){
        throw new IllegalStateException("do not instance");
    }

    public static DirectoryWatcher createDirectoryWatcher(@NotNull String buildKey,
                                                          @NotNull AllureServerConfig config) {
        DirectoryWatcher directoryWatcher = getDirectoryWatcher(buildKey);
        if (directoryWatcher == null) {
            directoryWatcher = AllureServerUtils.createDirectoryWatcher(config);
            addDirectoryWatcher(buildKey, directoryWatcher);
        }
        return directoryWatcher;
    }

    public static DirectoryWatcher getDirectoryWatcher(@NotNull String buildKey) {
        lock.readLock().lock();
        try {
            return watchers.get(buildKey);
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Returns the removed watcher, or null when none was registered for the key.
     */
    public static DirectoryWatcher removeDirectoryWatcher(@NotNull String buildKey) {
        lock.writeLock().lock();
        try {
            return watchers.remove(buildKey);
        } finally {
            lock.writeLock().unlock();
        }

    }


    private static void addDirectoryWatcher(@NotNull String buildKey, @NotNull DirectoryWatcher watcher) {
        lock.writeLock().lock();
        try {
            watchers.put(buildKey, watcher);
        } finally {
            lock.writeLock().unlock();
        }
    }

}
