/*
 * Drives AllureOperationsV2 end to end against a StubServer seeded from a JSON file, with stored
 * data kept under a data subfolder of the class TempDir. Each test builds its operations from
 * three Retrofit services made by one ServiceBuilder with a chosen token and two retries, so the
 * token decides whether the stub accepts the calls. The tests cover the full start, upload, plan
 * and stop path, child runs that reuse a parent's job run, lookups by id or by uids, and filtered
 * plans. They also check that HTTP failures become unsuccessful OperationResult values carrying
 * the status code, not exceptions.
 */
package com.ixriza.ci;

import com.ixriza.client.JobRunService;
import com.ixriza.client.ServiceBuilder;
import com.ixriza.client.TestCaseService;
import com.ixriza.client.UploadService;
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AllureOperationsV2Test {

    @TempDir
    static Path temp;

    static StubServer server;

    static String endpoint;

    @BeforeAll
    static void start() throws Exception {
        // Stored data goes in a data subfolder, so the files the tests write to temp stay apart
        // from what the stub keeps.
        server = new StubServer(0, Paths.get("../stubs/server/seed.json"), temp.resolve("data"));
        server.start();
        endpoint = "http://127.0.0.1:" + server.getPort();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static AllureOperations operations(final String token) {
        // The three services come from one builder and so share its endpoint, token and retry
        // count of 2.
        final ServiceBuilder builder = new ServiceBuilder(endpoint).authToken(token).retryCount(2);
        return new AllureOperationsV2(builder.create(TestCaseService.class), builder.create(JobRunService.class),
                builder.create(UploadService.class));
    }

    @Test
    void runsAJobRunFromStartToStop() throws Exception {
        final AllureOperations operations = operations("secret-token");
        final TestContext context = new TestContext();
        // A fixed launch and a run uid used only by this test keep its job run apart from those
        // the other tests start on the same server.
        context.launchId = 10L;
        context.jobRunUid = "full-run";

        final JobRun run = operations.startJobRun(context).getData();
        // Project 1 comes from the TestContext default.
        assertEquals(1L, run.getProjectId());
        assertEquals(10L, run.getLaunchId());

        final UploadSession session = operations.startUploadSession(run, context).getData();
        assertEquals(run.getJobRunId(), session.getJobRunId());

        final Path result = Files.writeString(temp.resolve("a-result.json"), "{}");
        // missing.json is never written, yet the upload is still expected to succeed; only the
        // real file is then looked for on the stub.
        assertTrue(operations.uploadFiles(session, List.of(result, temp.resolve("missing.json"))).isSuccessful());
        // V2 stores files under session-<id>, where V1 used execution-<id>.
        assertTrue(Files.exists(server.getDataDir().resolve("session-" + session.getSessionId()).resolve("a-result.json")));

        final List<TestCaseInfo> plan = operations.getTestPlan(session).getData();
        assertEquals(List.of(101L, 103L), plan.stream().map(TestCaseInfo::getId).collect(Collectors.toList()));
        // Each plan entry carries a selector, here the full test method name.
        assertEquals("com.example.LoginTest.loginWorks", plan.get(0).getSelector());

        assertTrue(operations.stopUploadSession(session, context).isSuccessful());
        // Stopping the run with FAILED is checked through the lower-case status the stub records.
        assertTrue(operations.stopJobRun(run, JobRunStatus.FAILED, context).isSuccessful());
        assertEquals("failed", server.get("jobrun", run.getJobRunId()).path("status").asText());
    }

    @Test
    void childRunReusesTheParentJobRun() throws Exception {
        final AllureOperations operations = operations("secret-token");
        final TestContext parent = new TestContext();
        // The parent gets its own run uid, while the child names the parent's run only through
        // jobRunId, taken from the parent's answer.
        parent.jobRunUid = "parent-run";
        final JobRun parentRun = operations.startJobRun(parent).getData();

        final TestContext child = new TestContext();
        child.child = true;
        child.jobRunId = parentRun.getJobRunId();
        final JobRun childRun = operations.startJobRun(child).getData();
        // A child start is expected to reuse the parent's job run: the answer has the same job run
        // id and no project id.
        assertNull(childRun.getProjectId());
        assertEquals(parentRun.getJobRunId(), childRun.getJobRunId());

        final UploadSession session = operations.startUploadSession(childRun, child).getData();
        assertEquals(parentRun.getJobRunId(), session.getJobRunId());
        // Stopping the child with PASSED must leave the parent job run's stored status at running.
        assertTrue(operations.stopJobRun(childRun, JobRunStatus.PASSED, child).isSuccessful());
        assertEquals("running", server.get("jobrun", parentRun.getJobRunId()).path("status").asText());
    }

    @Test
    void findsAJobRunByIdOrByUids() throws Exception {
        final AllureOperations operations = operations("secret-token");
        final TestContext context = new TestContext();
        context.jobRunUid = "lookup-run";
        final JobRun started = operations.startJobRun(context).getData();

        // The context that started the run finds it again by its uids.
        assertEquals(started.getLaunchId(), operations.getJobRun(context).getData().getLaunchId());
        // byId keeps the default uids but adds the started run's id, and the lookup must still
        // return the started run's launch.
        final TestContext byId = new TestContext();
        byId.jobRunId = started.getJobRunId();
        assertEquals(started.getLaunchId(), operations.getJobRun(byId).getData().getLaunchId());
    }

    @Test
    void getsTheTestPlanOfAFilterPageByPage() throws Exception {
        // A name filter on project 1 is expected to match test cases 101 and 102 in that order,
        // with the logout test's selector second.
        final List<TestCaseInfo> found = operations("secret-token").getTestPlan(1L, "name ~= \"works\"").getData();
        assertEquals(List.of(101L, 102L), found.stream().map(TestCaseInfo::getId).collect(Collectors.toList()));
        assertEquals("com.example.LoginTest.logoutWorks", found.get(1).getSelector());
    }

    @Test
    void anUnsuccessfulAnswerBecomesAnUnsuccessfulResult() throws Exception {
        // The stub rejects this filter with HTTP 400. V2 returns that as an unsuccessful result
        // whose message starts with the reason phrase and includes the server's text.
        final OperationResult<?> badFilter = operations("secret-token").getTestPlan(1L, "status = failed");
        assertFalse(badFilter.isSuccessful());
        assertEquals(400, badFilter.getStatusCode());
        assertTrue(badFilter.getErrorMessage().startsWith("Bad Request: "), badFilter.getErrorMessage());
        assertTrue(badFilter.getErrorMessage().contains("Unsupported filter"));

        final TestContext unknown = new TestContext();
        unknown.jobRunUid = "never-started";
        // An unknown run uid gives 404, and a wrong token gives 401; both come back as status
        // codes rather than exceptions.
        assertEquals(404, operations("secret-token").getJobRun(unknown).getStatusCode());
        assertEquals(401, operations("wrong-token").startJobRun(new TestContext()).getStatusCode());
    }
}
