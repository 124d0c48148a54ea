/*
 * Lists the files of a results folder and drives one fixed sequence twice against the server:
 * first through the V2 operations built from three client services, then through the V1 operations
 * built on a server client. The sequence starts a job run, opens an upload session for it, uploads
 * the files, prints the session's test plan, stops the session and finally stops the job run as
 * PASSED. Both passes share one context, so they carry the same job run uid.
 */
package com.ixriza.examples;

import com.ixriza.ci.AllureContext;
import com.ixriza.ci.AllureOperations;
import com.ixriza.ci.AllureOperationsV1;
import com.ixriza.ci.AllureOperationsV2;
import com.ixriza.ci.JobRun;
import com.ixriza.ci.JobRunStatus;
import com.ixriza.ci.UploadSession;
import com.ixriza.client.JobRunService;
import com.ixriza.client.ServerClient;
import com.ixriza.client.ServerClientBuilderUtil;
import com.ixriza.client.ServiceBuilder;
import com.ixriza.client.TestCaseService;
import com.ixriza.client.UploadService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the V2 and the V1 flow of the {@code ci} library against a running server:
 * {@code CiExample <endpoint> <token> <results folder>}. Project 1 and launch 10 come from the
 * stand-in's seed.
 */
public final class CiExample {

    private CiExample() {
    }

    public static void main(final String[] args) throws Exception {
        final List<Path> files;
        // Files.list reads only the folder's top level, so files in subfolders are not uploaded;
        // the try block closes the directory stream.
        try (Stream<Path> walk = Files.list(Paths.get(args[2]))) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        // Every service created from this builder shares the endpoint, the token and a retry count
        // of 3.
        final ServiceBuilder builder = new ServiceBuilder(args[0]).authToken(args[1]).retryCount(3);
        // The uid is made once here, so the V1 pass reuses the job run uid of the V2 pass rather
        // than getting its own.
        final AllureContext context = context(UUID.randomUUID().toString());

        System.out.println("== V2 ==");
        run(new AllureOperationsV2(builder.create(TestCaseService.class), builder.create(JobRunService.class),
                builder.create(UploadService.class)), context, files);

        System.out.println("== V1 ==");
        run(new AllureOperationsV1(new ServerClient(ServerClientBuilderUtil.createApi(args[0], args[1], true))),
                context, files);
    }

    /**
     * The steps depend on each other in this order: the session is opened for the job run that
     * startJobRun returned, the uploads and the test plan go to that session, and the job run is
     * stopped only after its session.
     */
    private static void run(final AllureOperations operations, final AllureContext context, final List<Path> files)
            throws Exception {
        final JobRun jobRun = operations.startJobRun(context).getData();
        System.out.printf("job run: project %s, launch %s, job run %s%n",
                jobRun.getProjectId(), jobRun.getLaunchId(), jobRun.getJobRunId());
        final UploadSession session = operations.startUploadSession(jobRun, context).getData();
        System.out.printf("session: %s%n", session.getSessionId());
        // A failed upload is only printed as "failed"; the sequence still goes on to the test plan
        // and the stops.
        System.out.printf("upload of %d files: %s%n", files.size(),
                operations.uploadFiles(session, files).isSuccessful() ? "done" : "failed");
        operations.getTestPlan(session).getData().forEach(test ->
                System.out.printf("test plan: %s %s%n", test.getId(), test.getSelector()));
        System.out.printf("stop session: %s%n", operations.stopUploadSession(session, context).isSuccessful());
        System.out.printf("stop job run: %s%n",
                operations.stopJobRun(jobRun, JobRunStatus.PASSED, context).isSuccessful());
    }

    /**
     * Everything but the run uid is fixed: project 1, launch 10, no job or run parameters, and one
     * session variable EXAMPLE=yes. getJobRunId returns null, so the uid is the only per-run value
     * the context offers.
     */
    private static AllureContext context(final String runUid) {
        return new AllureContext() {
            @Override public Long getProjectId() { return 1L; }
            @Override public Long getLaunchId() { return 10L; }
            @Override public String getLaunchName() { return "Example launch"; }
            @Override public List<String> getLaunchTags() { return List.of("example"); }
            @Override public String getCiUrl() { return "http://127.0.0.1/ci"; }
            @Override public String getCiType() { return "example"; }
            @Override public String getJobUid() { return "example-job"; }
            @Override public String getJobName() { return "Example job"; }
            @Override public String getJobUrl() { return "http://127.0.0.1/ci/job"; }
            @Override public Map<String, String> getJobParameters() { return Map.of(); }
            @Override public Long getJobRunId() { return null; }
            @Override public String getJobRunName() { return "Example run"; }
            @Override public String getJobRunUid() { return runUid; }
            @Override public String getJobRunUrl() { return "http://127.0.0.1/ci/job/1"; }
            @Override public boolean isJobRunChild() { return false; }
            @Override public Map<String, String> getJobRunParameters() { return Map.of(); }
            @Override public Map<String, String> getSessionVariables() { return Map.of("EXAMPLE", "yes"); }
        };
    }
}
