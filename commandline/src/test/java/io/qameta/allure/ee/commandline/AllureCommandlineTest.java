/*
 * Runs the command line against a StubServer seeded from a JSON file. It covers login variants in
 * process, a full upload in a child JVM, and option defaults drawn from environment variables.
 * Login and default parsing use AllureCommandline.commandLine or a bare CommandLine with a given
 * variable map, so no System.exit runs in the test JVM. The upload test starts a separate java
 * process on the test class path and waits for its prompt in a log file. It then adds result files
 * and checks the execution and files the stub stored.
 */
package io.qameta.allure.ee.commandline;

import com.ixriza.stub.server.StubServer;

import io.qameta.allure.ee.commandline.command.UploadCommand;
import io.qameta.allure.ee.commandline.option.DefaultValueProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AllureCommandlineTest {

    @TempDir
    static Path temp;

    static StubServer server;

    static String endpoint;

    @BeforeAll
    static void start() throws Exception {
        server = new StubServer(0, Paths.get("../stubs/server/seed.json"), temp.resolve("data"));
        server.start();
        endpoint = "http://127.0.0.1:" + server.getPort();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void loginTestsTheConnection() {
        // A token alone, or a username with a password, logs in with exit code 0, while a username
        // without a password exits with 1.
        assertEquals(0, AllureCommandline.commandLine().execute("login", "--endpoint", endpoint, "--token", "secret-token"));
        assertEquals(0, AllureCommandline.commandLine().execute("login", "--endpoint", endpoint,
                "--username", "admin", "--password", "admin"));
        assertEquals(1, AllureCommandline.commandLine().execute("login", "--endpoint", endpoint, "--username", "admin"));
        // A wrong token must exit non-zero within 20 seconds; assertTimeoutPreemptively aborts the
        // call if it takes longer.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertNotEquals(0,
                AllureCommandline.commandLine().execute("login", "--endpoint", endpoint, "--token", "wrong")));
    }

    @Test
    void uploadSendsNewResultsUntilTheTimeoutAndStopsTheExecution() throws Exception {
        final Path results = Files.createDirectories(temp.resolve("allure-results"));
        final Path additional = Files.createDirectories(temp.resolve("more-results"));
        // existing.json is written before the upload starts, and with --ignoreExistingFiles it is
        // expected never to reach the server.
        Files.writeString(results.resolve("existing.json"), "{}");
        final Path output = temp.resolve("upload.log");
        // A child JVM is used because main ends with System.exit, which would end the test runner.
        // Output and errors go to one log file, and --timeout 6 makes the process end on its own
        // so waitFor can return.
        final Process upload = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), AllureCommandline.class.getName(), "upload",
                "--endpoint", endpoint, "--token", "secret-token", "--projectId", "1", "--launchName", "CLI",
                "--timeout", "6", "--processInterval", "1", "--ignoreExistingFiles",
                "--additionalResultsDirectories", additional.toString(), results.toString())
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
        final long deadline = System.currentTimeMillis() + 30_000;
        // The test waits up to 30 seconds for the prompt line, so the files written next come
        // after the upload has started.
        while (!Files.readString(output).contains("Press <Ctrl+C>") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // One new file in each watched folder checks that the additional directory is watched too.
        Files.writeString(results.resolve("new.json"), "{}");
        Files.writeString(additional.resolve("extra.json"), "{}");
        assertTrue(upload.waitFor(60, TimeUnit.SECONDS));
        // Exit code 0 after the timeout means a normal stop.
        assertEquals(0, upload.exitValue());

        // The execution id is read from the log text, for example 'for execution [42]' gives 42.
        final Matcher watching = Pattern.compile("for execution \\[(\\d+)]").matcher(Files.readString(output));
        assertTrue(watching.find(), Files.readString(output));
        final long executionId = Long.parseLong(watching.group(1));
        // The stub must show the execution as stopped, with both new files stored and the
        // pre-existing file absent.
        assertEquals("stopped", server.get("execution", executionId).path("status").asText());
        final Path uploaded = server.getDataDir().resolve("execution-" + executionId);
        assertTrue(Files.exists(uploaded.resolve("new.json")));
        assertTrue(Files.exists(uploaded.resolve("extra.json")));
        assertFalse(Files.exists(uploaded.resolve("existing.json")));
    }

    @Test
    void optionDefaultsComeFromAllureAndThenGitLabVariables() {
        // ALLURE_LAUNCH_NAME is blank here, and the assertions expect it to count as unset.
        final Map<String, String> allure = Map.of("ALLURE_ENDPOINT", "http://allure", "ALLURE_TOKEN", "t",
                "ALLURE_PROJECT_ID", "7", "ALLURE_LAUNCH_NAME", " ", "CI_PROJECT_NAME", "app",
                "CI_COMMIT_SHORT_SHA", "1a2b3c");
        // Without GITLAB_CI, the CI_ variables are not used: the launch name and executor stay
        // null.
        final UploadCommand withoutGitLab = parse(allure);
        assertEquals("http://allure", withoutGitLab.getConnectionOptions().getEndpoint());
        assertEquals(7L, withoutGitLab.getModelOptions().getProjectId());
        assertNull(withoutGitLab.getModelOptions().getLaunchName());
        assertNull(withoutGitLab.getModelOptions().getExecutor());

        final Map<String, String> gitlab = new HashMap<>(allure);
        gitlab.put("GITLAB_CI", "true");
        gitlab.put("CI_PROJECT_URL", "https://git/app");
        gitlab.put("ALLURE_JOB_NAME", "from allure");
        final UploadCommand withGitLab = parse(gitlab);
        // With GITLAB_CI set, the launch name is the project name, ' #' and the short sha; for
        // example, app and 1a2b3c give 'app #1a2b3c'. The job url is the project url plus
        // /pipelines.
        assertEquals("app #1a2b3c", withGitLab.getModelOptions().getLaunchName());
        assertEquals("https://git/app/pipelines", withGitLab.getModelOptions().getJobUrl());
        // An ALLURE_ variable still sets the job name when GitLab is detected.
        assertEquals("from allure", withGitLab.getModelOptions().getJobName());
        assertEquals("gitlab", withGitLab.getModelOptions().getExecutor());
    }

    /**
     * No arguments are passed, so every option value comes from the given map through the
     * provider; parseArgs fills the command's options without running it.
     */
    private static UploadCommand parse(final Map<String, String> variables) {
        final UploadCommand command = new UploadCommand();
        new CommandLine(command).setDefaultValueProvider(new DefaultValueProvider(variables)).parseArgs();
        return command;
    }
}
