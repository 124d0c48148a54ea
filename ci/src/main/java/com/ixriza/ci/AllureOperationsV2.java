/*
 * Implements the operations over three Retrofit services, executing each call synchronously and
 * turning a non-2xx response into an error OperationResult. A job run is looked up by id or by job
 * and run uid, or started from an external-run request built from the context; when the context
 * marks the run as a child, start and stop are skipped and the parent's job run id is reused.
 * Sessions are created for the job run, files go up as one multipart request keyed by session id,
 * and test plans come from the job run or from paged filter queries.
 */
package com.ixriza.ci;

import com.ixriza.client.JobRunService;
import com.ixriza.client.TestCaseService;
import com.ixriza.client.UploadService;
import com.ixriza.client.dto.ExternalRunResponse;
import com.ixriza.client.dto.ExternalRunStartRequest;
import com.ixriza.client.dto.ExternalRunStopRequest;
import com.ixriza.client.dto.JobRunSessionRequest;
import com.ixriza.client.dto.Page;
import com.ixriza.client.dto.SessionVariable;
import com.ixriza.client.dto.TestCase;
import com.ixriza.client.dto.TestCaseInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class AllureOperationsV2 implements AllureOperations {

    /**
     * Page size for each findByRql call.
     */
    private static final int DEFAULT_BATCH_SIZE = 100;

    private final TestCaseService testCaseService;

    private final JobRunService jobRunService;

    /**
     * Used for job run lookup, start and stop, session creation and file upload.
     */
    private final UploadService uploadClient;

    public AllureOperationsV2(TestCaseService testCaseService, JobRunService jobRunService,
                              UploadService uploadClient) {
        this.testCaseService = testCaseService;
        this.jobRunService = jobRunService;
        this.uploadClient = uploadClient;
    }

    @Override
    public OperationResult<JobRun> getJobRun(AllureContext context) throws IOException {
        // A known job run id takes priority; otherwise the run is located by project, job uid and
        // job run uid.
        if (Objects.nonNull(context.getJobRunId())) {
            var response = uploadClient
                    .getJobRunByID(context.getProjectId(), context.getJobRunId())
                    .execute();
            if (response.isSuccessful()) {
                // toJobRun returns null for an empty body, so a success result can carry null
                // data.
                return OperationResult.success(toJobRun(response.body()));
            }
            return OperationResult.error(response);
        }

        var response = uploadClient
                .getJobRunByUID(context.getProjectId(), context.getJobUid(), context.getJobRunUid())
                .execute();
        if (response.isSuccessful()) {
            return OperationResult.success(toJobRun(response.body()));
        }
        return OperationResult.error(response);
    }

    @Override
    public OperationResult<JobRun> startJobRun(AllureContext context) throws IOException {
        // nothing to do, if job run was created by parent pipeline
        if (context.isJobRunChild()) {
            // Only the id is set; project and launch stay null, and createTestSessionRequest's
            // child branch takes the id from the context instead.
            var jobRun = new JobRun().setJobRunId(context.getJobRunId());
            return OperationResult.success(jobRun);
        }

        var request = this.createExternalRunRequest(context);
        // execute runs the call on this thread and throws IOException on network failure.
        var response = uploadClient.startJobRun(request).execute();
        if (response.isSuccessful()) {
            return OperationResult.success(toJobRun(response.body()));
        }
        return OperationResult.error(response);
    }

    @Override
    public OperationResult<UploadSession> startUploadSession(JobRun jobRun, AllureContext context) throws IOException {
        // The session's project, launch and job run ids come from the server reply, not from the
        // JobRun passed in.
        var request = this.createTestSessionRequest(jobRun, context);
        var response = uploadClient.createSession(request).execute();
        if (response.isSuccessful()) {
            var testSession = response.body();

            var session = new UploadSession()
                    .setProjectId(testSession.getProjectId())
                    .setSessionId(testSession.getId())
                    .setJobRunId(testSession.getJobRunId())
                    .setLaunchId(testSession.getLaunchId());
            return OperationResult.success(session);
        }
        return OperationResult.error(response);
    }

    @Override
    public OperationResult<Void> uploadFiles(UploadSession session, List<Path> files) throws IOException {
        // The session id is sent as a text/plain multipart part beside the file parts.
        var sessionId = RequestBody.create(
                Long.toString(session.getSessionId()), MediaType.parse("text/plain"));
        var response = uploadClient
                .uploadFiles(sessionId, this.prepareFiles(files))
                .execute();

        if (response.isSuccessful()) {
            return OperationResult.success();
        }
        return OperationResult.error(response);
    }

    @Override
    public OperationResult<Void> stopUploadSession(UploadSession session, AllureContext context) throws IOException {
        // Returns success without a server call; the session is not closed here.
        return OperationResult.success();
    }

    @Override
    public OperationResult<Void> stopJobRun(JobRun run, JobRunStatus status, AllureContext context) throws IOException {
        // nothing to do, if job run was created by parent pipeline
        if (context.isJobRunChild()) {
            return OperationResult.success();
        }

        // Status maps by constant name, so ExternalRunStopRequest.Status needs a constant for each
        // JobRunStatus name or valueOf throws IllegalArgumentException. The run is identified by
        // uids and project, not by the JobRun argument.
        var request = new ExternalRunStopRequest()
                .setStatus(ExternalRunStopRequest.Status.valueOf(status.name()))
                .setJobRunUid(context.getJobRunUid())
                .setJobUid(context.getJobUid())
                .setProjectId(context.getProjectId());

        var response = uploadClient.stopJobRun(request).execute();
        if (response.isSuccessful()) {
            return OperationResult.success();
        }
        return OperationResult.error(response);
    }

    @Override
    public OperationResult<List<TestCaseInfo>> getTestPlan(UploadSession session) throws IOException {
        // The plan is fetched for the session's job run id and the body list is returned as is.
        var response = jobRunService.getTestPlan(session.getJobRunId(), true).execute();
        if (response.isSuccessful()) {
            return OperationResult.success(response.body());
        }
        return OperationResult.error(response);
    }

    @Override
    public OperationResult<List<TestCaseInfo>> getTestPlan(Long projectId, String filter) throws IOException {
        return this.getTestCasesForFilter(projectId, filter);
    }

    private OperationResult<List<TestCaseInfo>> getTestCasesForFilter(Long projectId, String filter)
            throws IOException {

        var result = new ArrayList<TestCaseInfo>();

        // A sentinel page numbered -1 makes the first request ask for page 0.
        var current = new Page<TestCase>().setNumber(-1);
        do {
            var response = testCaseService
                    .findByRql(projectId, filter, current.getNumber() + 1, DEFAULT_BATCH_SIZE).execute();
            if (!response.isSuccessful()) {
                return OperationResult.error(response);
            }

            current = response.body();
            current.getContent().forEach(test -> result
                    .add(new TestCaseInfo().setId(test.getId()).setSelector(test.getFullName())));
        } while (current.getNumber() < current.getTotalPages());
        return OperationResult.success(result);
    }

    /**
     * Directories and other non-regular paths are skipped and files that fail to read are dropped,
     * so the upload may hold fewer parts than paths given.
     */
    public List<MultipartBody.Part> prepareFiles(List<Path> files) {
        return files.stream()
                .filter(Files::isRegularFile)
                .map(this::prepareFilePart)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private Optional<MultipartBody.Part> prepareFilePart(Path file) {
        try {
            var content = Files.readAllBytes(file);
            // Reads the whole file into memory and sends it with a wildcard media type.
            var requestFile = RequestBody.create(content, MediaType.parse("*/*"));

            var originalFileName = file.getFileName().toString();
            // Each part uses form field "file" and only the base file name, so same-named files
            // from different directories upload under equal names.
            return Optional.of(MultipartBody.Part.createFormData("file", originalFileName, requestFile));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Launch id and job run id are set only when present, so a new launch or run is described by
     * name, tags, uid and URL alone.
     */
    private ExternalRunStartRequest createExternalRunRequest(AllureContext context) {
        var launch = new ExternalRunStartRequest.Launch()
                .setTags(context.getLaunchTags())
                .setName(context.getLaunchName());
        Optional.ofNullable(context.getLaunchId()).ifPresent(launch::setId);

        var ci = new ExternalRunStartRequest.Ci()
                .setEndpoint(context.getCiUrl())
                .setType(context.getCiType());

        // Job parameters are sent as default values, while job run parameters below are sent as
        // actual values.
        var jobParams = context.getJobParameters().entrySet().stream()
                .map(this::toJobParameter).collect(Collectors.toList());
        var job = new ExternalRunStartRequest.Job()
                .setUid(context.getJobUid())
                .setName(context.getJobName())
                .setUrl(context.getJobUrl())
                .setParameters(jobParams);

        var parameters = context.getJobRunParameters().entrySet().stream()
                .map(this::toJobRunParameter).collect(Collectors.toList());
        var jobRun = new ExternalRunStartRequest.JobRun()
                .setName(context.getJobRunName())
                .setUid(context.getJobRunUid())
                .setUrl(context.getJobRunUrl())
                .setParameters(parameters);
        Optional.ofNullable(context.getJobRunId()).ifPresent(jobRun::setId);

        return new ExternalRunStartRequest()
                .setProjectId(context.getProjectId())
                .setLaunch(launch)
                .setJobRun(jobRun)
                .setJob(job)
                .setCi(ci);
    }

    /**
     * A child run's session references the parent job run id directly; otherwise the run is
     * located by project, job uid and job run uid, with the project taken from the JobRun.
     */
    public JobRunSessionRequest createTestSessionRequest(JobRun jobRun, AllureContext context) {
        var variables = context.getSessionVariables().entrySet().stream()
                .map(entry -> new SessionVariable()
                        .setKey(entry.getKey())
                        .setValue(entry.getValue()))
                .collect(Collectors.toList());

        if (context.isJobRunChild()) {
            return new JobRunSessionRequest()
                    .setJobRunId(context.getJobRunId())
                    .setEnvironment(variables);
        }

        return new JobRunSessionRequest()
                .setProjectId(jobRun.getProjectId())
                .setJobUid(context.getJobUid())
                .setJobRunUid(context.getJobRunUid())
                .setEnvironment(variables);
    }

    /**
     * Maps the server reply to a JobRun, passing null through for an empty body.
     */
    private JobRun toJobRun(ExternalRunResponse externalRun) {
        if (Objects.nonNull(externalRun)) {
            return new JobRun()
                    .setLaunchId(externalRun.getLaunchId())
                    .setProjectId(externalRun.getProjectId())
                    .setJobRunId(externalRun.getJobRunId());
        }
        return null;
    }

    private ExternalRunStartRequest.Job.Parameter toJobParameter(Map.Entry<String, String> entry) {
        return new ExternalRunStartRequest.Job.Parameter()
                .setName(entry.getKey())
                .setDefaultValue(entry.getValue());
    }

    private ExternalRunStartRequest.JobRun.Parameter toJobRunParameter(Map.Entry<String, String> entry) {
        return new ExternalRunStartRequest.JobRun.Parameter()
                .setName(entry.getKey())
                .setValue(entry.getValue());
    }

}
