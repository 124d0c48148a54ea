/*
 * Declares the steps for reporting a CI run: get or start a job run, open an upload session from
 * it, upload result files, then stop the session and the run. Each returns an OperationResult, so
 * server rejections come back as data, not exceptions.
 */
package com.ixriza.ci;

import com.ixriza.client.dto.TestCaseInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface AllureOperations {

    OperationResult<JobRun> getJobRun(AllureContext context) throws IOException;

    OperationResult<JobRun> startJobRun(AllureContext context) throws IOException;

    OperationResult<UploadSession> startUploadSession(JobRun jobRun, AllureContext context) throws IOException;

    OperationResult<Void> uploadFiles(UploadSession uploadSession, List<Path> files) throws IOException;

    OperationResult<Void> stopUploadSession(UploadSession session, AllureContext context) throws IOException;

    OperationResult<Void> stopJobRun(JobRun jobRun, JobRunStatus status, AllureContext context) throws IOException;

    OperationResult<List<TestCaseInfo>> getTestPlan(UploadSession uploadSession) throws IOException;

    OperationResult<List<TestCaseInfo>> getTestPlan(Long projectId, String filter) throws IOException;

}
