/*
 * Closes the upload session opened by AllureStartUploaderTask once the job has run. It looks up
 * the session id in the custom build data and the DirectoryWatcher in DirectoryWatcherHolder under
 * the job result key. It then shuts the watcher down, waits up to TERMINATION_TIMEOUT minutes,
 * removes it from the holder, logs its final counts and asks the server to stop the session. A
 * missing id or watcher ends the method quietly, and any failure is logged rather than thrown, so
 * the context always comes back unchanged.
 */
package io.qameta.allure.bamboo.ee;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.CustomBuildProcessor;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.task.AbstractBuildTask;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import io.qameta.allure.bamboo.ee.config.AllureServerConfig;
import io.qameta.allure.bamboo.ee.util.AllureBambooUtils;
import io.qameta.allure.bamboo.ee.util.AllureServerUtils;
import com.ixriza.ci.AllureContext;
import com.ixriza.ci.AllureOperations;
import com.ixriza.ci.OperationResult;
import com.ixriza.ci.UploadSession;
import com.ixriza.client.DirectoryWatcher;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom post build action.
 * Will waits for termination for DirectoryWatcher, processing of the last file in the directory and stops
 * the Allure upload session.
 */
public class AllureStopUploaderTask extends AbstractBuildTask implements CustomBuildProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(AllureStopUploaderTask.class);

    /**
     * Measured in minutes, as passed to awaitTermination; a watcher still busy after this is
     * forced down by shutdownNow.
     */
    private static final int TERMINATION_TIMEOUT = 60;

    private final BuildLoggerManager buildLoggerManager;

    public AllureStopUploaderTask(@ComponentImport BuildLoggerManager buildLoggerManager) {
        this.buildLoggerManager = buildLoggerManager;
    }


    @Override
    @NotNull
    public BuildContext call() {
        final BuildContext parentContext = buildContext.getParentBuildContext();
        if( parentContext == null )
        {
            return buildContext;
        }

        // Only the plan-level server config is needed here; upload paths matter only while
        // watching.
        final AllureServerConfig config = new AllureServerConfig( parentContext.getBuildDefinition() );
        if( config.isDisabled() )
        {
            return buildContext;
        }

        AllureLogger logger = initLogger(buildContext.getPlanResultKey());

        try {
            Map<String, String> customBuildData = buildContext.getCurrentResult().getCustomBuildData();

            // With no stored id there is no session to close, so the server is not contacted.
            Optional<Long> sessionId = AllureBambooUtils.getLongVariable( AllureConstants.ALLURE_SESSION_ID, customBuildData );
            if( !sessionId.isPresent() )
            {
                logger.debug( "Upload is enabled but no Execution was found/created for this build." );
                return buildContext;
            }

            DirectoryWatcher watcher = DirectoryWatcherHolder.getDirectoryWatcher( buildContext.getResultKey().getKey());
            if( Objects.isNull( watcher ) )
            {
                logger.debug( "There is no Allure directory watcher available.");
                return buildContext;
            }

            // Orderly shutdown first, then a bounded wait; shutdownNow in finally stops whatever
            // remains even if the wait throws.
            watcher.shutdown();
            try {
                watcher.awaitTermination( TERMINATION_TIMEOUT, TimeUnit.MINUTES );
            } finally {
                watcher.shutdownNow();
                // Removed from the holder before the session is stopped, so neither an interrupted
                // wait nor a failed stop call leaves it registered.
                DirectoryWatcherHolder.removeDirectoryWatcher(buildContext.getResultKey().getKey());
            }
            // Counts are read after the watcher has stopped, so they are final for the session.
            logger.info( "Session [%d]: total indexed [%d], processed [%d], errors [%d]", sessionId.get(),
                    watcher.getIndexedFiles().size(),
                    watcher.getProcessedFiles().size(),
                    watcher.getErrors().size() );

            watcher.getErrors().forEach( (path) -> logger.debug( "File with error [%s] for execution [%d]",
                    path.toAbsolutePath(), sessionId.get() ) );

            AllureContext context = new AllureBambooBuildContext(buildContext);
            AllureOperations operations = AllureServerUtils.createAllureOperations(config.getEndpoint(), config.getToken());
            // An UploadSession carrying only the stored id is rebuilt here, since only the id
            // survives between the two tasks via custom data.
            OperationResult<Void> result = operations.stopUploadSession(new UploadSession().setSessionId(sessionId.get()), context);
            if( result.isUnsuccessful() )
            {
                throw new AllurePluginException( result.getErrorMessage() );
            }

            logger.debug("Session [%d] stopped", sessionId.get());

        }catch( Exception e ) {
            // Restores the interrupt flag that was cleared when awaitTermination threw, so code
            // further up can still see the interruption.
            if( e instanceof InterruptedException )
            {
                Thread.currentThread().interrupt();
            }
            logger.error( "Directory watcher stopping failed", e );
        }

        return buildContext;
    }

    @NotNull
    private AllureLogger initLogger(PlanResultKey resultKey) {
        // Messages go both to LOGGER and to the job's build log through AllureLogger.
        BuildLogger buildLogger = buildLoggerManager.getLogger(resultKey);
        return new AllureLogger(LOGGER, buildLogger, true);
    }

}
