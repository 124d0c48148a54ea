package io.qameta.allure.jenkins.util;

import com.ixriza.ci.AllureOperations;
import com.ixriza.ci.AllureOperationsV2;
import com.ixriza.client.DirectoryWatcher;
import com.ixriza.client.JobRunService;
import com.ixriza.client.ServerApi;
import com.ixriza.client.ServerClient;
import com.ixriza.client.ServiceBuilder;
import com.ixriza.client.TestCaseService;
import com.ixriza.client.UploadService;

import io.qameta.allure.jenkins.config.AllureServerConfig;

import java.util.concurrent.TimeUnit;

public final class AllureServerUtils {

    /**
     * Applied to every service created through createServiceBuilder.
     */
    private static final int RETRY_COUNT = 3;

    private AllureServerUtils() {
        throw new IllegalStateException("do not instance");
    }

    /**
     * Creates default operations entity from specified config.
     *
     * @param config allure server config.
     * @return the default operations instance.
     */
    public static AllureOperations createAllureOperations(final AllureServerConfig config) {
        final ServiceBuilder builder = createServiceBuilder(config);
        // All three services come from one builder, so they share the same endpoint, token, SSL
        // setting and retry count.
        return new AllureOperationsV2(
                builder.create(TestCaseService.class),
                builder.create(JobRunService.class),
                builder.create(UploadService.class)
        );
    }

    /**
     * Creates default service client from specified config.
     *
     * @param config allure server config.
     * @return the default service client.
     */
    public static ServerClient createDefaultClient(final AllureServerConfig config) {
        return new ServerClient(
                createServiceBuilder(config).create(ServerApi.class));
    }

    /**
     * Returns default directory watcher based on server config.
     *
     * @param config allure server config.
     * @return the default directory watcher.
     */
    public static DirectoryWatcher createDefaultDirectoryWatcher(final AllureServerConfig config) {
        final DirectoryWatcher watcher = new DirectoryWatcher();
        watcher.setMaxDepth(config.getMaxDepth());
        watcher.setBatchSize(config.getBatchSize());
        // Every interval taken from the config is read as seconds.
        watcher.setProcessInterval(config.getProcessInterval(), TimeUnit.SECONDS);
        watcher.setIndexInterval(config.getIndexInterval(), TimeUnit.SECONDS);
        watcher.setUploadThreadsCount(config.getThreadsCount());
        watcher.setDelayInterval(config.getDelayInterval(), TimeUnit.SECONDS);
        return watcher;
    }

    private static ServiceBuilder createServiceBuilder(final AllureServerConfig config) {
        return new ServiceBuilder(config.getEndpoint())
                .insecure(Boolean.FALSE.equals(config.getEnableSslValidation()))
                .authToken(config.getToken())
                .retryCount(RETRY_COUNT);
    }

}
