/*
 * Tests AllureUploader against a StubServer built fresh for each test from a seed file, with its
 * data kept under the JUnit temp folder. One test runs a full cycle twice: it reuses a seeded
 * launch, registers a new execution, then continues that same execution and checks which result
 * files reach the server. The other checks that a wrong token turns every step into
 * AllureUploadException, and how the upload logger formats an error.
 */
package io.qameta.allure.ee.uploader;

import com.ixriza.client.dto.Execution;
import com.ixriza.client.dto.ExecutionVariable;
import com.ixriza.client.dto.Job;
import com.ixriza.client.dto.Launch;
import com.ixriza.stub.server.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AllureUploaderTest {

    @TempDir
    Path temp;

    private StubServer server;

    private String endpoint;

    @BeforeEach
    void start() throws Exception {
        // Port 0 is passed in, and the endpoint below is built from the port the server then
        // reports.
        server = new StubServer(0, Paths.get("../stubs/server/seed.json"), temp.resolve("data"));
        server.start();
        endpoint = "http://127.0.0.1:" + server.getPort();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void reusesALaunchAndAnExecutionAndUploadsUntilStopped() throws Exception {
        final AllureUploader uploader = new AllureUploader(1L, endpoint, "admin", "admin", null, true);
        // One thread, batch of 10, one-second process and index intervals, no delay, depth 1;
        // these must be set before startUploader creates the watcher.
        uploader.setUploadOptions(1, 10, 1, 1, 0, 1);
        // A non-null launch id makes prepareLaunch look launch 10 up, so the name is not used.
        final Launch launch = uploader.prepareLaunch(10L, "ignored", List.of());
        assertEquals(10L, launch.getId());

        // A null execution id makes prepareExecution build a new execution locally; startUploader
        // then registers it.
        final Execution created = uploader.prepareExecution(launch.getId(), null, "first", "u", "job", "ext", "j", null);
        uploader.startUploader(created, Set.of(new ExecutionVariable().setName("BROWSER").setValue("firefox")), true,
                List.of(temp.resolve("not yet written")));
        uploader.stopUploader();
        // the first execution of this server gets id 1002, after its job
        assertTrue(server.get("execution", 1002L).path("variables").findValuesAsText("value").contains("firefox"));
        assertEquals("stopped", server.get("execution", 1002L).path("status").asText());

        final Path results = Files.createDirectories(temp.resolve("results"));
        // Written before startUploader with ignoreExisting true, so it is ignored and must not be
        // uploaded.
        Files.writeString(results.resolve("existing.json"), "{}");
        final Execution reused = uploader.prepareExecution(launch.getId(), 1002L, "again", "url", null, null, null, null);
        assertEquals("again", reused.getName());
        uploader.startUploader(reused, Set.of(), true, List.of(results));
        Files.writeString(results.resolve("new.json"), "{}");
        // Gives the watcher, on one-second intervals, time to notice new.json before shutdown.
        Thread.sleep(1500);
        uploader.stopUploader();

        // The continued execution keeps the job of the first run even though the job arguments are
        // now null.
        assertEquals(created.getJob().getId(), server.get("execution", 1002L).path("job").path("id").asLong());
        assertEquals("stopped", server.get("execution", 1002L).path("status").asText());
        final Path uploaded = server.getDataDir().resolve("execution-1002");
        assertTrue(Files.exists(uploaded.resolve("new.json")));
        assertFalse(Files.exists(uploaded.resolve("existing.json")));
    }

    @Test
    void failsToPrepareOrStartWithAWrongToken() {
        final AllureUploader uploader = new AllureUploader(1L, endpoint, null, null, "wrong", true);
        assertThrows(AllureUploadException.class, () -> uploader.prepareLaunch(null, "launch", List.of()));
        assertThrows(AllureUploadException.class,
                () -> uploader.prepareExecution(10L, 5L, "name", "url", "job", "ext", "url", "local"));
        assertThrows(AllureUploadException.class,
                () -> uploader.startUploader(new Execution().setJob(new Job()), Set.of(), false, List.of(temp)));

        // System.out is swapped to capture the logger's output and restored in finally.
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new AllureUploadLogger().error("Upload at 100%", new IllegalStateException("disk 100% full"));
        } finally {
            System.setOut(out);
        }
        // The percent signs in the message and in the cause must come out unchanged.
        assertTrue(printed.toString().contains("] Upload at 100%: disk 100% full"));
    }
}
