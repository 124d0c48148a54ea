/*
 * Implements the "upload" subcommand: it checks credentials and result directories, builds an
 * AllureUploader, creates a launch and an execution on the server, starts the uploader on the
 * collected directories, and then blocks the main thread until a timeout. The order matters:
 * upload options are set before the launch is prepared, the launch id feeds prepareExecution, and
 * the execution is passed to startUploader. A shutdown hook stops the uploader, and the
 * SIGINT/SIGTERM handlers call System.exit(0) so that hook runs when the user presses Ctrl+C. Any
 * exception in these steps is printed and mapped to GENERIC_ERROR.
 */
package io.qameta.allure.ee.commandline.command;

import com.ixriza.client.dto.Execution;
import com.ixriza.client.dto.Launch;
import com.ixriza.client.dto.ExecutionVariable;
import io.qameta.allure.ee.commandline.ExitCode;
import io.qameta.allure.ee.commandline.option.ConnectionOptions;
import io.qameta.allure.ee.commandline.option.ModelOptions;
import io.qameta.allure.ee.commandline.option.ResultsOptions;
import io.qameta.allure.ee.commandline.option.UploadOptions;
import io.qameta.allure.ee.uploader.AllureUploader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import picocli.CommandLine;

import sun.misc.Signal;

import static io.qameta.allure.ee.commandline.option.ConnectionOptions.NO_CREDENTIALS;
import static io.qameta.allure.ee.commandline.option.ConnectionOptions.NO_RESULTS;

@CommandLine.Command(
        name = "upload",
        mixinStandardHelpOptions = true,
        description = "Upload allure results."
)
public class UploadCommand implements Callable<Integer> {

    /**
     * Signal names handed to sun.misc.Signal; both end the process through System.exit so that
     * shutdown hooks run.
     */
    private static final List<String> SIGNALS = Arrays.asList("INT", "TERM");
    private static final String LAUNCH_WAS_CREATED = "Launch with id %s was created";

    @CommandLine.ArgGroup(validate = false, heading = "Connection options")
    private final ConnectionOptions connectionOptions = new ConnectionOptions();

    @CommandLine.ArgGroup(validate = false, heading = "Allure models options")
    private final ModelOptions modelOptions = new ModelOptions();

    @CommandLine.ArgGroup(validate = false, heading = "Upload options")
    private final UploadOptions uploadOptions = new UploadOptions();

    @CommandLine.ArgGroup(validate = false, heading = "Results options")
    private final ResultsOptions resultsOptions = new ResultsOptions();

    @Override
    public Integer call() {

        // Registered before anything else, so an interrupt at any later point exits with status 0,
        // whatever stage the upload had reached.
        SIGNALS.forEach(signal -> Signal.handle(new Signal(signal), sig -> System.exit(0)));

        if (!connectionOptions.validateCredentialsExist()) {
            System.out.println(NO_CREDENTIALS);
            return ExitCode.GENERIC_ERROR.getCode();
        }

        // Copied into a new list so that adding the additional directories does not change the
        // list held by ResultsOptions.
        List<Path> results = new ArrayList<>(getResultsOptions().getResultsDirectories());

        // The additional directories option is null when it was not given, hence the Optional
        // wrapper.
        Optional
                .ofNullable(getResultsOptions().getAdditionalResultsDirectories())
                .ifPresent(results::addAll);

        // Checked before any server call, so no launch is created when there is nothing to upload.
        if (results.isEmpty()) {
            System.out.println(NO_RESULTS);
            return ExitCode.GENERIC_ERROR.getCode();
        }

        AllureUploader uploader = new AllureUploader(
                modelOptions.getProjectId(),
                connectionOptions.getEndpoint(),
                connectionOptions.getUsername(),
                connectionOptions.getPassword(),
                connectionOptions.getToken(),
                connectionOptions.shouldValidateSsl()
        );

        try {

            uploader.setUploadOptions(
                    uploadOptions.getThreadsCount(),
                    uploadOptions.getBatchSize(),
                    uploadOptions.getProcessInterval(),
                    uploadOptions.getIndexInterval(),
                    uploadOptions.getDelayInterval(),
                    uploadOptions.getMaxDepth()
            );

            Launch launch = uploader.prepareLaunch(
                    modelOptions.getLaunchId(),
                    modelOptions.getLaunchName(),
                    modelOptions.getTags()
            );

            System.out.println(String.format(LAUNCH_WAS_CREATED, launch.getId()));

            Execution execution = uploader.prepareExecution(
                    launch.getId(),
                    modelOptions.getExecutionId(),
                    modelOptions.getExecutionName(),
                    modelOptions.getExecutionUrl(),
                    modelOptions.getJobName(),
                    modelOptions.getJobExternalId(),
                    modelOptions.getJobUrl(),
                    modelOptions.getExecutor()
            );

            // The command line supplies no execution variables, so an empty set is passed.
            Set<ExecutionVariable> variables = Collections.emptySet();

            uploader.startUploader(execution, variables, resultsOptions.isIgnoreExistingFiles(), results);

            // Added only after startUploader returns, so stopUploader runs at exit only for an
            // uploader that was started.
            Runtime.getRuntime().addShutdownHook(new Thread(uploader::stopUploader));

            // The command returns NO_ERROR once the wait ends, whether it ends by timeout or by
            // interruption.
            waitTermination(uploadOptions.getTimeout());

            return ExitCode.NO_ERROR.getCode();

        } catch (Exception e) {
            System.out.println("Could not execute an upload.");
            e.printStackTrace(System.out);
            return ExitCode.GENERIC_ERROR.getCode();
        }
    }

    /**
     * The current thread can never finish while it waits on itself, so timedJoin waits the full
     * timeoutInSeconds (86400 by default) unless interrupted; timedJoin skips the wait for zero or
     * negative values, so those return at once. An interrupt is printed and swallowed, so call
     * still returns NO_ERROR.
     */
    private void waitTermination(Long timeoutInSeconds) {
        System.out.println("Press <Ctrl+C> to exit...");
        try {
            // joining the current thread simply blocks until the timeout elapses
            TimeUnit.SECONDS.timedJoin(Thread.currentThread(), timeoutInSeconds);
        } catch (InterruptedException e) {
            System.out.println("Process interrupted");
        }
    }

    public ConnectionOptions getConnectionOptions() {
        return connectionOptions;
    }

    public ModelOptions getModelOptions() {
        return modelOptions;
    }

    public UploadOptions getUploadOptions() {
        return uploadOptions;
    }

    public ResultsOptions getResultsOptions() {
        return resultsOptions;
    }
}
