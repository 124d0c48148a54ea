/*
 * Carries out the CI plugin's Allure operations over a single ServerClient, mapping a job run onto
 * a launch and an upload session onto an execution. startJobRun looks up the launch by id or
 * creates it from the context's name, tags and project. startUploadSession then either reuses an
 * execution named by the context's job run id or finds or creates the job and starts a new
 * execution in that launch. The execution id becomes the session id that uploadFiles,
 * stopUploadSession and getTestPlan pass back to the client. getJobRun and stopJobRun make no
 * server call and just report success.
 */
package io.qameta.allure.ee.ci;

import io.qameta.allure.ee.client.ServerClient;
import io.qameta.allure.ee.client.dto.CreateLaunchEvent;
import io.qameta.allure.ee.client.dto.Execution;
import io.qameta.allure.ee.client.dto.ExecutionVariable;
import io.qameta.allure.ee.client.dto.Job;
import io.qameta.allure.ee.client.dto.Launch;
import io.qameta.allure.ee.client.dto.Page;
import io.qameta.allure.ee.client.dto.StartExecutionEvent;
import io.qameta.allure.ee.client.dto.StopExecutionEvent;
import io.qameta.allure.ee.client.dto.TestCase;
import io.qameta.allure.ee.client.dto.TestCaseId;
import io.qameta.allure.ee.client.dto.TestCaseInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class AllureOperationsV1 implements AllureOperations {

    /**
     * Page size for each RQL test case query in getTestCasesForFilter.
     */
    private static final int DEFAULT_BATCH_SIZE = 100;

    private final ServerClient client;

    public AllureOperationsV1(final ServerClient client) {
        this.client = client;
    }

    @Override
    public OperationResult<JobRun> getJobRun(final AllureContext context) throws IOException {
        // No server lookup happens here; an empty JobRun is returned.
        return OperationResult.success(new JobRun());
    }

    @Override
    public OperationResult<JobRun> startJobRun(final AllureContext context) {
        // The launch id read from this launch is what startUploadSession later uses to place a new
        // execution.
        final Launch launch = findOrCreateLaunch(context);
        final JobRun jobRun = new JobRun()
                .setProjectId(context.getProjectId())
                .setLaunchId(launch.getId());
        return OperationResult.success(jobRun);
    }

    @Override
    public OperationResult<UploadSession> startUploadSession(final JobRun jobRun,
                                                             final AllureContext context) {
        final Execution execution;
        // A job run id in the context names an existing execution, so no job or execution is
        // created in that case.
        if (Objects.nonNull(context.getJobRunId())) {
            execution = findExecution(context.getJobRunId());
        } else {
            final Job job = findOrCreateJob(context);
            execution = createExecution(jobRun.getLaunchId(), job.getId(), context);
        }
        final UploadSession session = new UploadSession()
                .setProjectId(jobRun.getProjectId())
                .setLaunchId(jobRun.getLaunchId())
                .setJobRunId(jobRun.getJobRunId())
                .setSessionId(execution.getId());
        return OperationResult.success(session);
    }

    @Override
    public OperationResult<Void> uploadFiles(final UploadSession uploadSession,
                                             final List<Path> files) {
        client.uploadFiles(uploadSession.getSessionId(), files);
        return OperationResult.success();
    }

    @Override
    public OperationResult<Void> stopUploadSession(final UploadSession session,
                                                   final AllureContext context) {
        client.stopExecution(new StopExecutionEvent()
                .setExecutionId(session.getSessionId())
                .setTimestamp(System.currentTimeMillis()));
        return OperationResult.success();
    }

    @Override
    public OperationResult<Void> stopJobRun(final JobRun jobRun,
                                            final JobRunStatus status,
                                            final AllureContext context) {
        // No server call is made when a job run stops; status and context are ignored.
        return OperationResult.success();
    }

    @Override
    public OperationResult<List<TestCaseInfo>> getTestPlan(final UploadSession session) {
        // Ids from the execution plan are turned into strings so they can be joined into an RQL
        // filter.
        final List<String> ids = client.getExecutionPlan(session.getSessionId()).stream()
                .map(TestCaseId::getId).map(Objects::toString).collect(Collectors.toList());
        // An empty plan returns at once, so no query with an empty "id in []" list is sent.
        if (ids.isEmpty()) {
            return OperationResult.success(new ArrayList<>());
        }
        // For plan ids 5 and 7 the filter becomes "id in [5,7]".
        final String filter = String.format("id in [%s]", String.join(",", ids));
        return getTestCasesForFilter(session.getProjectId(), filter);
    }

    @Override
    public OperationResult<List<TestCaseInfo>> getTestPlan(final Long projectId, final String filter) {
        return getTestCasesForFilter(projectId, filter);
    }

    private Launch findOrCreateLaunch(final AllureContext context) {
        // A launch id in the context means an existing launch is fetched and no name or tags are
        // used.
        if (Objects.nonNull(context.getLaunchId())) {
            return client.findLaunch(context.getLaunchId());
        } else {
            final CreateLaunchEvent event = new CreateLaunchEvent()
                    .setName(context.getLaunchName())
                    .setTags(context.getLaunchTags())
                    .setProjectId(context.getProjectId());
            return client.createLaunch(event);
        }
    }

    private Job findOrCreateJob(final AllureContext context) {
        final Job job = new Job()
                .setProjectId(context.getProjectId())
                .setName(context.getJobName())
                .setExternalId(context.getJobUid())
                .setUrl(context.getJobUrl())
                .setType(context.getCiType());
        // The server matches or creates the job from these fields, so calling this again with the
        // same context is expected to reuse it.
        return client.findOrCreateJob(job);
    }

    private Execution findExecution(final Long executionId) {
        return client.findExecution(executionId);
    }

    private Execution createExecution(final Long launchId,
                                      final Long jobId,
                                      final AllureContext context) {
        // Each session variable map entry becomes one execution variable whose name is the key and
        // whose value is the entry's value.
        final Set<ExecutionVariable> variables = context.getSessionVariables().entrySet().stream()
                .map(entry -> new ExecutionVariable().setName(entry.getKey()).setValue(entry.getValue()))
                .collect(Collectors.toSet());
        final StartExecutionEvent event = new StartExecutionEvent()
                .setJobId(jobId)
                .setLaunchId(launchId)
                .setName(context.getJobRunName())
                .setUrl(context.getJobRunUrl())
                .setTimestamp(System.currentTimeMillis())
                .setVariables(variables);
        return client.startExecution(event);
    }

    /**
     * Collects every page of test cases matching the RQL filter into id and full-name selector
     * pairs.
     */
    private OperationResult<List<TestCaseInfo>> getTestCasesForFilter(final Long projectId,
                                                                      final String filter) {
        final List<TestCaseInfo> result = new ArrayList<>();
        Page<TestCase> current = client.findTestCasesByRql(projectId, filter, 0, DEFAULT_BATCH_SIZE);
        // The loop ends on a null page or once the page number reaches the total page count. With
        // 3 total pages, pages 0, 1 and 2 are added, then page 3 is fetched and the loop stops
        // without adding it.
        while (Objects.nonNull(current) && current.getNumber() < current.getTotalPages()) {
            current.getContent().forEach(test -> result.add(new TestCaseInfo()
                    .setId(test.getId())
                    .setSelector(test.getFullName())));
            current = client.findTestCasesByRql(projectId, filter, current.getNumber() + 1, DEFAULT_BATCH_SIZE);
        }
        return OperationResult.success(result);
    }
}
