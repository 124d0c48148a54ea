/*
 * Holds the ids later steps need from an upload session: the session id drives file upload and
 * stopping, the job run id feeds V2's test plan and the project id V1's. Setters return this for
 * chaining.
 */
package com.ixriza.ci;

import java.io.Serializable;

public class UploadSession implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long projectId;

    private Long launchId;

    private Long jobRunId;

    /**
     * In V1 this is the execution id; in V2 the id of the created session.
     */
    private Long sessionId;

    public Long getProjectId() {
        return projectId;
    }

    public UploadSession setProjectId(Long projectId) {
        this.projectId = projectId;
        return this;
    }

    public Long getLaunchId() {
        return launchId;
    }

    public UploadSession setLaunchId(Long launchId) {
        this.launchId = launchId;
        return this;
    }

    public Long getJobRunId() {
        return jobRunId;
    }

    public UploadSession setJobRunId(Long jobRunId) {
        this.jobRunId = jobRunId;
        return this;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public UploadSession setSessionId(Long sessionId) {
        this.sessionId = sessionId;
        return this;
    }
}
