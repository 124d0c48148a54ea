/*
 * Provides static helpers that set up Allure server client objects. createAllureOperations
 * normalises the endpoint to end in a slash, then creates the test case, job run and upload
 * services from one ServiceBuilder and wraps them in AllureOperationsV2. createDirectoryWatcher
 * copies the tuning values from an AllureServerConfig onto a new DirectoryWatcher.
 */
package io.qameta.allure.bamboo.ee.util;

import io.qameta.allure.bamboo.ee.config.AllureServerConfig;
import com.ixriza.ci.AllureOperations;
import com.ixriza.ci.AllureOperationsV2;
import com.ixriza.client.DirectoryWatcher;
import com.ixriza.client.JobRunService;
import com.ixriza.client.ServiceBuilder;
import com.ixriza.client.TestCaseService;
import com.ixriza.client.UploadService;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public final class AllureServerUtils {

    /**
     * Throwing keeps the class static-only, even when the constructor is reached through
     * reflection.
     */
    private AllureServerUtils() {
        throw new IllegalStateException("do not instance");
    }

    public static AllureOperations createAllureOperations(final String endpoint, final String token) {
        // Service paths are resolved relative to the endpoint, which therefore needs a trailing
        // slash. getEndpoint strips it, so it is added back here.
        final ServiceBuilder builder = createServiceBuilder(addSlashIfMissing(endpoint), token);
        return new AllureOperationsV2(
                builder.create(TestCaseService.class),
                builder.create(JobRunService.class),
                builder.create(UploadService.class));
    }

    /**
     * All intervals are passed as seconds. Each value comes from the config getters with their
     * built-in fallbacks.
     */
    public static DirectoryWatcher createDirectoryWatcher(@NotNull final AllureServerConfig config) {
        final DirectoryWatcher watcher = new DirectoryWatcher();
        watcher.setMaxDepth(config.getMaxDepth());
        watcher.setBatchSize(config.getBatchSize());
        watcher.setProcessInterval(config.getProcessInterval(), TimeUnit.SECONDS);
        watcher.setIndexInterval(config.getIndexInterval(), TimeUnit.SECONDS);
        watcher.setDelayInterval(config.getDelayInterval(), TimeUnit.SECONDS);
        watcher.setUploadThreadsCount(config.getThreadsCount());
        return watcher;
    }

    public static String addSlashIfMissing(final String endpoint) {
        final String slash = "/";
        return endpoint.endsWith(slash) ? endpoint : endpoint + slash;
    }

    public static String stripSlash(final String endpoint) {
        return endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    }

    /**
     * The token is set on the builder, so all three services created from it in
     * createAllureOperations carry the same credentials.
     */
    private static ServiceBuilder createServiceBuilder(final String endpoint, final String token) {
        return new ServiceBuilder(endpoint).authToken(token);
    }

}
