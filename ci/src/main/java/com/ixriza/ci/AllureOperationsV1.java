/*
 * Implements the operations over a single ServerClient using launches, jobs and executions.
 * startJobRun finds the launch by id or creates it, and the upload session is an execution: an
 * existing one when the context has a job run id, otherwise a new one under a job passed to
 * findOrCreateJob. File upload and stopping use that execution id, and test plans come from paged
 * filter queries. Every method reports success once its client calls return, and stopping the job
 * run does nothing.
 */
package com.ixriza.ci;

import com.ixriza.client.ServerClient;
import com.ixriza.client.dto.CreateLaunchEvent;
import com.ixriza.client.dto.Execution;
import com.ixriza.client.dto.ExecutionVariable;
import com.ixriza.client.dto.Job;
import com.ixriza.client.dto.Launch;
import com.ixriza.client.dto.Page;
import com.ixriza.client.dto.StartExecutionEvent;
import com.ixriza.client.dto.StopExecutionEvent;
import com.ixriza.client.dto.TestCase;
import com.ixriza.client.dto.TestCaseId;
import com.ixriza.client.dto.TestCaseInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class AllureOperationsV1 implements AllureOperations {

    /**
     * Page size for each test-case query in getTestCasesForFilter.
     */
    private static final int DEFAULT_BATCH_SIZE = 100;

    private final ServerClient client;

    public AllureOperationsV1(ServerClient client) {
        this.client = client;
    }

    @Override
    public OperationResult<JobRun> getJobRun(AllureContext context) throws IOException {
        // V1 doesn't support job run objects
        return OperationResult.success(new JobRun());
    }

    @Override
    public OperationResult<JobRun> startJobRun(AllureContext context) {
        // startUploadSession reads the launch id from this JobRun; the empty JobRun from getJobRun
        // would give a new execution no launch id.
        var launch = this.findOrCreateLaunch(context);
        var jobRun = new JobRun()
                .setProjectId(context.getProjectId())
                .setLaunchId(launch.getId());
        return OperationResult.success(jobRun);
    }

    @Override
    public OperationResult<UploadSession> startUploadSession(JobRun jobRun, AllureContext context) {
        Execution execution;

        // A job run id in the context is treated as an existing execution id, so no job lookup or
        // execution creation happens.
        if (Objects.nonNull(context.getJobRunId())) {
            execution = this.findExecution(context.getJobRunId());
        } else {
            var job = this.findOrCreateJob(context);
            execution = this.createExecution(jobRun.getLaunchId(), job.getId(), context);
        }

        // startJobRun here never sets a job run id, so on that path the session's jobRunId stays
        // null; the session id is the execution id.
        var session = new UploadSession()
                .setProjectId(jobRun.getProjectId())
                .setLaunchId(jobRun.getLaunchId())
                .setJobRunId(jobRun.getJobRunId())
                .setSessionId(execution.getId());
        return OperationResult.success(session);
    }

    @Override
    public OperationResult<Void> uploadFiles(UploadSession uploadSession, List<Path> files) {
        // The upload is keyed only by the execution id; the file list goes to the client as given.
        client.uploadFiles(uploadSession.getSessionId(), files);
        return OperationResult.success();
    }

    @Override
    public OperationResult<Void> stopUploadSession(UploadSession session, AllureContext context) {
        // Closes the execution, stamped with the current wall-clock time in milliseconds.
        var event = new StopExecutionEvent()
                .setExecutionId(session.getSessionId())
                .setTimestamp(System.currentTimeMillis());

        client.stopExecution(event);
        return OperationResult.success();
    }

    @Override
    public OperationResult<Void> stopJobRun(JobRun jobRun, JobRunStatus status, AllureContext context) {
        // Returns success without a server call; the execution is closed in stopUploadSession.
        return OperationResult.success();
    }

    @Override
    public OperationResult<List<TestCaseInfo>> getTestPlan(UploadSession session) {
        // The execution plan yields test case ids, turned into decimal strings to build the
        // filter.
        var ids = client.getExecutionPlan(session.getSessionId()).stream()
                .map(TestCaseId::getId)
                .map(Objects::toString)
                .collect(Collectors.toList());
        // An empty plan returns an empty list here instead of sending the query "id in []".
        if (ids.isEmpty()) {
            return OperationResult.success(new ArrayList<>());
        }

        // For ids 12 and 34 the filter becomes "id in [12,34]".
        var filter = String.format("id in [%s]", String.join(",", ids));
        return this.getTestCasesForFilter(session.getProjectId(), filter);
    }

    @Override
    public OperationResult<List<TestCaseInfo>> getTestPlan(Long projectId, String filter) {
        return this.getTestCasesForFilter(projectId, filter);
    }

    /**
     * Reuses the launch named by the context's launch id; otherwise creates one from launch name,
     * tags and project.
     */
    private Launch findOrCreateLaunch(AllureContext context) {
        if (Objects.nonNull(context.getLaunchId())) {
            return client.findLaunch(context.getLaunchId());
        }

        var event = new CreateLaunchEvent()
                .setName(context.getLaunchName())
                .setTags(context.getLaunchTags())
                .setProjectId(context.getProjectId());
        return client.createLaunch(event);
    }

    /**
     * The client's findOrCreateJob receives project, name, job uid as external id, URL and CI
     * type.
     */
    private Job findOrCreateJob(AllureContext context) {
        var job = new Job()
                .setProjectId(context.getProjectId())
                .setName(context.getJobName())
                .setExternalId(context.getJobUid())
                .setUrl(context.getJobUrl())
                .setType(context.getCiType());
        return client.findOrCreateJob(job);
    }

    private Execution findExecution(Long executionId) {
        return client.findExecution(executionId);
    }

    /**
     * Session variables become a set of execution variables; the execution is named and linked by
     * the job run name and URL and stamped with the current time.
     */
    private Execution createExecution(Long launchId, Long jobId, AllureContext context) {
        var variables = context.getSessionVariables().entrySet().stream()
                .map(entry -> new ExecutionVariable()
                        .setName(entry.getKey())
                        .setValue(entry.getValue())).collect(Collectors.toSet());

        var event = new StartExecutionEvent()
                .setJobId(jobId)
                .setLaunchId(launchId)
                .setName(context.getJobRunName())
                .setUrl(context.getJobRunUrl())
                .setTimestamp(System.currentTimeMillis())
                .setVariables(variables);
        return client.startExecution(event);
    }

    /**
     * Requests page 0 first and keeps requesting the next page while the returned page's number is
     * below its total page count, adding each test's id and full name. If the server reports 3
     * pages, pages 0, 1 and 2 are added, then page 3 is requested, and the loop ends when that
     * reply is null or its number is not below 3.
     */
    private OperationResult<List<TestCaseInfo>> getTestCasesForFilter(Long projectId, String filter) {
        var result = new ArrayList<TestCaseInfo>();

        Page<TestCase> current = client.findTestCasesByRql(projectId, filter, 0, DEFAULT_BATCH_SIZE);
        while (Objects.nonNull(current) && current.getNumber() < current.getTotalPages()) {
            current.getContent().forEach(test -> result
                    .add(new TestCaseInfo().setId(test.getId()).setSelector(test.getFullName())));
            current = client.findTestCasesByRql(projectId, filter, current.getNumber() + 1, DEFAULT_BATCH_SIZE);
        }
        return OperationResult.success(result);
    }

}
