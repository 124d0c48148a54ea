/*
 * Carries the project, launch and job run ids from a job-run step to startUploadSession; setters
 * return this so they chain. Any id may be null, as V1 never sets the job run id and a child V2
 * run sets only that id.
 */
package com.ixriza.ci;

import java.io.Serializable;

public class JobRun implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long projectId;

    private Long launchId;

    private Long jobRunId;

    public Long getProjectId() {
        return projectId;
    }

    public JobRun setProjectId(Long projectId) {
        this.projectId = projectId;
        return this;
    }

    public Long getLaunchId() {
        return launchId;
    }

    public JobRun setLaunchId(Long launchId) {
        this.launchId = launchId;
        return this;
    }

    public Long getJobRunId() {
        return jobRunId;
    }

    public JobRun setJobRunId(Long jobRunId) {
        this.jobRunId = jobRunId;
        return this;
    }
}
