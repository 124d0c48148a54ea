/*
 * Carries out the CI plugin's Allure operations over Retrofit services: UploadService for job
 * runs, sessions and file uploads, JobRunService for a run's test plan, and TestCaseService for
 * RQL test case searches. Each call runs synchronously. A non-successful HTTP response comes back
 * as an error result rather than an exception, while I/O failures propagate as IOException. A job
 * run is started, or for a child context only referenced by its id; an upload session is created
 * inside it, and files are posted under that session id. The run is then stopped with a status
 * unless the context is a child. stopUploadSession makes no call.
 */
package io.qameta.allure.ee.ci;

import io.qameta.allure.ee.client.JobRunService;
import io.qameta.allure.ee.client.TestCaseService;
import io.qameta.allure.ee.client.UploadService;
import io.qameta.allure.ee.client.dto.ExternalRunResponse;
import io.qameta.allure.ee.client.dto.ExternalRunStartRequest;
import io.qameta.allure.ee.client.dto.ExternalRunStopRequest;
import io.qameta.allure.ee.client.dto.JobRunSessionRequest;
import io.qameta.allure.ee.client.dto.Page;
import io.qameta.allure.ee.client.dto.SessionVariable;
import io.qameta.allure.ee.client.dto.TestCase;
import io.qameta.allure.ee.client.dto.TestCaseInfo;
import io.qameta.allure.ee.client.dto.TestSessionResponse;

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
import okhttp3.ResponseBody;

import retrofit2.Response;

public class AllureOperationsV2 implements AllureOperations {

    /**
     * Page size for each RQL test case query in getTestCasesForFilter.
     */
    private static final int DEFAULT_BATCH_SIZE = 100;

    private final TestCaseService testCaseService;
    private final JobRunService jobRunService;
    private final UploadService uploadClient;

    public AllureOperationsV2(final TestCaseService testCaseService,
                              final JobRunService jobRunService,
                              final UploadService uploadClient) {
        this.testCaseService = testCaseService;
        this.jobRunService = jobRunService;
        this.uploadClient = uploadClient;
    }

    @Override
    public OperationResult<JobRun> getJobRun(final AllureContext context) throws IOException {
        // A numeric job run id takes precedence; without one, the run is looked up by the job's
        // uid together with the job run's uid.
        if (Objects.nonNull(context.getJobRunId())) {
            Response<ExternalRunResponse> response = uploadClient.getJobRunByID(context.getProjectId(), context.getJobRunId()).execute();
            if (response.isSuccessful()) {
                // toJobRun turns a missing response body into a null JobRun inside the success
                // result.
                return OperationResult.success(toJobRun(response.body()));
            }
            return OperationResult.error(response);
        } else {
            Response<ExternalRunResponse> response = uploadClient.getJobRunByUID(context.getProjectId(), context.getJobUid(), context.getJobRunUid()).execute();
            if (response.isSuccessful()) {
                return OperationResult.success(toJobRun(response.body()));
            }
            return OperationResult.error(response);
        }
    }

    @Override
    public OperationResult<JobRun> startJobRun(final AllureContext context) throws IOException {
        // A child context joins a run that already exists, so no start request is sent and only
        // the job run id is set; project and launch ids stay unset.
        if (context.isJobRunChild()) {
            final JobRun jobRun = new JobRun().setJobRunId(context.getJobRunId());
            return OperationResult.success(jobRun);
        } else {
            ExternalRunStartRequest externalRunRequest = createExternalRunRequest(context);
            Response<ExternalRunResponse> response = this.uploadClient.startJobRun(externalRunRequest).execute();
            if (response.isSuccessful()) {
                return OperationResult.success(toJobRun(response.body()));
            }
            return OperationResult.error(response);
        }
    }

    @Override
    public OperationResult<UploadSession> startUploadSession(final JobRun jobRun,
                                                             final AllureContext context) throws IOException {
        // The request shape depends on whether the context is a child; see
        // createTestSessionRequest.
        JobRunSessionRequest jobRunSessionRequest = createTestSessionRequest(jobRun, context);
        Response<TestSessionResponse> response = uploadClient.createSession(jobRunSessionRequest).execute();
        if (response.isSuccessful()) {
            TestSessionResponse testSession = response.body();
            // All session ids come from the server's response, not from the passed JobRun.
            UploadSession session = new UploadSession()
                    .setProjectId(testSession.getProjectId())
                    .setSessionId(testSession.getId())
                    .setJobRunId(testSession.getJobRunId())
                    .setLaunchId(testSession.getLaunchId());
            return OperationResult.success(session);
        }
        return OperationResult.error(response);
    }

    @Override
    public OperationResult<Void> uploadFiles(final UploadSession session,
                                             final List<Path> files) throws IOException {
        // The session id is sent as a plain-text multipart field next to the file parts.
        RequestBody sessionId = RequestBody.create(
                MediaType.parse("text/plain"), Long.toString(session.getSessionId())
        );
        Response<ResponseBody> response = uploadClient.uploadFiles(sessionId, prepareFiles(files)).execute();
        if (response.isSuccessful()) {
            return OperationResult.success();
        }
        return OperationResult.error(response);
    }

    @Override
    public OperationResult<Void> stopUploadSession(final UploadSession session,
                                                   final AllureContext context) throws IOException {
        // No server call is made to close an upload session; success is returned as is.
        return OperationResult.success();
    }

    @Override
    public OperationResult<Void> stopJobRun(final JobRun run,
                                            final JobRunStatus status,
                                            final AllureContext context) throws IOException {
        // A child context never stops the job run, so only a non-child context sends a stop
        // request.
        if (context.isJobRunChild()) {
            return OperationResult.success();
        } else {
            ExternalRunStopRequest request = new ExternalRunStopRequest()
                    .setStatus(ExternalRunStopRequest.Status.valueOf(status.name()))
                    .setJobRunUid(context.getJobRunUid())
                    .setJobUid(context.getJobUid())
                    .setProjectId(context.getProjectId());
            Response<ExternalRunResponse> response = uploadClient.stopJobRun(request).execute();
            if (response.isSuccessful()) {
                return OperationResult.success();
            }
            return OperationResult.error(response);
        }
    }

    @Override
    public OperationResult<List<TestCaseInfo>> getTestPlan(final UploadSession session) throws IOException {
        // The plan is fetched by the session's job run id; the true flag is passed as the
        // service's second argument.
        Response<List<TestCaseInfo>> response = jobRunService.getTestPlan(session.getJobRunId(), true).execute();
        if (response.isSuccessful()) {
            return OperationResult.success(response.body());
        }
        return OperationResult.error(response);
    }

    @Override
    public OperationResult<List<TestCaseInfo>> getTestPlan(final Long projectId,
                                                           final String filter) throws IOException {
        return getTestCasesForFilter(projectId, filter);
    }

    private OperationResult<List<TestCaseInfo>> getTestCasesForFilter(final Long projectId,
                                                                      final String filter) throws IOException {
        final List<TestCaseInfo> result = new ArrayList<>();
        // Starting from a page numbered -1 makes the first request ask for page 0.
        Page<TestCase> current = new Page<TestCase>().setNumber(-1);
        do {
            // Each request asks for the page after the one just read, DEFAULT_BATCH_SIZE items at
            // a time.
            Response<Page<TestCase>> response = testCaseService.findByRql(projectId, filter, current.getNumber() + 1, DEFAULT_BATCH_SIZE).execute();
            if (!response.isSuccessful()) {
                // Any failed page aborts the whole search, and test cases gathered so far are
                // dropped.
                return OperationResult.error(response);
            }
            current = response.body();
            current.getContent().forEach(test -> result.add(new TestCaseInfo()
                    .setId(test.getId())
                    .setSelector(test.getFullName())));
        } while (current.getNumber() < current.getTotalPages());
        return OperationResult.success(result);
    }

    /**
     * Keeps only regular files, so directories and missing paths are skipped, and silently drops
     * any file that could not be read. An empty input yields an empty part list.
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
            // The whole file is read into memory before it is wrapped in a request body.
            byte[] content = Files.readAllBytes(file);
            RequestBody requestFile = RequestBody.create(MediaType.parse("*/*"), content);
            String originalFileName = file.getFileName().toString();
            return Optional.of(
                    MultipartBody.Part.createFormData("file", originalFileName, requestFile));
        } catch (Exception e) {
            // Any failure while reading or wrapping a file drops just that file instead of failing
            // the upload.
            return Optional.empty();
        }
    }

    private ExternalRunStartRequest createExternalRunRequest(final AllureContext context) {

        ExternalRunStartRequest.Launch launch = new ExternalRunStartRequest.Launch()
                .setTags(context.getLaunchTags())
                .setName(context.getLaunchName());
        // The launch id is set only when the context has one, and otherwise left unset in the
        // request.
        Optional.ofNullable(context.getLaunchId()).ifPresent(launch::setId);

        ExternalRunStartRequest.Ci ci = new ExternalRunStartRequest.Ci()
                .setEndpoint(context.getCiUrl())
                .setType(context.getCiType());

        // Job parameters are sent as name and default value, while job run parameters below are
        // sent as name and actual value.
        List<ExternalRunStartRequest.Job.Parameter> jobParams = context.getJobParameters().entrySet().stream()
                .map(this::toJobParameter).collect(Collectors.toList());
        ExternalRunStartRequest.Job job = new ExternalRunStartRequest.Job()
                .setUid(context.getJobUid())
                .setName(context.getJobName())
                .setUrl(context.getJobUrl())
                .setParameters(jobParams);

        List<ExternalRunStartRequest.JobRun.Parameter> parameters = context.getJobRunParameters().entrySet().stream()
                .map(this::toJobRunParameter).collect(Collectors.toList());
        ExternalRunStartRequest.JobRun jobRun = new ExternalRunStartRequest.JobRun()
                .setName(context.getJobRunName())
                .setUid(context.getJobRunUid())
                .setUrl(context.getJobRunUrl())
                .setParameters(parameters);
        // As with the launch, the job run id is set only when the context provides one.
        Optional.ofNullable(context.getJobRunId()).ifPresent(jobRun::setId);

        return new ExternalRunStartRequest()
                .setProjectId(context.getProjectId())
                .setLaunch(launch)
                .setJobRun(jobRun)
                .setJob(job)
                .setCi(ci);
    }

    public JobRunSessionRequest createTestSessionRequest(final JobRun jobRun,
                                                         final AllureContext context) {
        // Each session variable map entry becomes one key and value pair in the session
        // environment.
        final List<SessionVariable> variables = context.getSessionVariables().entrySet().stream()
                .map(entry -> new SessionVariable().setKey(entry.getKey()).setValue(entry.getValue()))
                .collect(Collectors.toList());
        // A child session names the parent run only by its job run id. Otherwise the run is
        // identified by the JobRun's project id plus the job and job run uids.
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

    private JobRun toJobRun(final ExternalRunResponse externalRun) {
        if (Objects.nonNull(externalRun)) {
            return new JobRun()
                    .setLaunchId(externalRun.getLaunchId())
                    .setProjectId(externalRun.getProjectId())
                    .setJobRunId(externalRun.getJobRunId());
        }
        // A null response body yields null rather than an empty JobRun.
        return null;
    }

    private ExternalRunStartRequest.Job.Parameter toJobParameter(final Map.Entry<String, String> entry) {
        // The map key becomes the parameter name and the map value its default value.
        return new ExternalRunStartRequest.Job.Parameter()
                .setName(entry.getKey())
                .setDefaultValue(entry.getValue());
    }

    private ExternalRunStartRequest.JobRun.Parameter toJobRunParameter(final Map.Entry<String, String> entry) {
        // The map key becomes the parameter name and the map value its value for this run.
        return new ExternalRunStartRequest.JobRun.Parameter()
                .setName(entry.getKey())
                .setValue(entry.getValue());
    }
}
