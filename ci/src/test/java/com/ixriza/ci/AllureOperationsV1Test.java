/*
 * Exercises AllureOperationsV1 against a StubServer that is started once for the class on a free
 * port and seeded from a JSON file. The server keeps its data in the class's shared temp folder.
 * Each test builds a fresh operations object over a ServerClient logged in as admin. It then
 * drives the job-run, upload-session, file-upload, test-plan and stop calls and checks the stub's
 * stored records. All tests share one server, so the records they create pile up across tests.
 */
package com.ixriza.ci;

import com.ixriza.client.ServerClient;
import com.ixriza.client.ServerClientBuilderUtil;
import com.ixriza.client.ServerClientException;
import com.ixriza.client.dto.TestCaseInfo;
import com.ixriza.stub.server.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AllureOperationsV1Test {

    @TempDir
    static Path temp;

    static StubServer server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the stub pick a free port, which is read back through getPort. The data
        // folder is the TempDir itself, so uploads land beside the files the tests write there.
        server = new StubServer(0, Paths.get("../stubs/server/seed.json"), temp);
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * A new client is made on every call, so the tests carry state only through the server and the
     * values they keep.
     */
    static AllureOperationsV1 operations() {
        return new AllureOperationsV1(new ServerClient(ServerClientBuilderUtil.createApi(
                "http://127.0.0.1:" + server.getPort(), "admin", "admin", true)));
    }

    @Test
    void uploadsIntoANewExecutionOfAReusedLaunch() throws Exception {
        final TestContext context = new TestContext();
        // With launch 10 in the context, the started job run is expected to belong to that launch
        // rather than to a new one.
        context.launchId = 10L;
        final JobRun run = operations().startJobRun(context).getData();
        assertEquals(10L, run.getLaunchId());

        // In V1 the session id is an execution id, so uploaded files are expected under
        // execution-<sessionId> in the stub's data folder.
        final UploadSession session = operations().startUploadSession(run, context).getData();
        final Path file = Files.writeString(temp.resolve("v1-result.json"), "{}");
        assertTrue(operations().uploadFiles(session, List.of(file)).isSuccessful());
        assertTrue(Files.exists(server.getDataDir()
                .resolve("execution-" + session.getSessionId()).resolve("v1-result.json")));

        // The plan for this session is expected to hold test cases 101 and 103, in that order.
        final List<TestCaseInfo> plan = operations().getTestPlan(session).getData();
        assertEquals(List.of(101L, 103L), plan.stream().map(TestCaseInfo::getId).collect(Collectors.toList()));

        // The stop is checked through the status the stub stores for the execution, not through
        // the returned result.
        operations().stopUploadSession(session, context);
        assertEquals("stopped", server.get("execution", session.getSessionId())
                .path("status").asText());
    }

    @Test
    void createsALaunchAndReusesTheJobAndAnExecutionById() {
        final TestContext context = new TestContext();
        final JobRun run = operations().startJobRun(context).getData();
        // With no launch id, a new launch is created, so its id must differ from 10.
        assertNotEquals(10L, run.getLaunchId());
        final UploadSession first = operations().startUploadSession(run, context).getData();
        final UploadSession second = operations().startUploadSession(run, context).getData();
        // Two sessions on the same run must point at the same job record, which shows the job is
        // reused and not created twice.
        assertEquals(server.get("execution", first.getSessionId()).path("job"),
                server.get("execution", second.getSessionId()).path("job"));
        // A freshly created execution has an empty test plan.
        assertTrue(operations().getTestPlan(first).getData().isEmpty());

        // Once the context names an existing execution as its job run id, starting a session must
        // return that same execution instead of a new one.
        context.jobRunId = first.getSessionId();
        assertEquals(first.getSessionId(), operations().startUploadSession(run, context).getData().getSessionId());
    }

    @Test
    void getsTheTestPlanOfAFilterAndFailsOnABadOne() {
        // Within project 2, the filter on ids 201 and 101 yields only 201, so 101 is not returned
        // there.
        assertEquals(List.of(201L), operations().getTestPlan(2L, "id in [201,101]").getData().stream()
                .map(TestCaseInfo::getId).collect(Collectors.toList()));
        // An unsupported filter makes V1 throw ServerClientException, whereas V2 returns an
        // unsuccessful result for the same kind of answer.
        assertThrows(ServerClientException.class, () -> operations().getTestPlan(2L, "owner = me"));
    }
}
