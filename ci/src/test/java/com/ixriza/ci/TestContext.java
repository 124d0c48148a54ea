/*
 * Provides a fixed AllureContext for the operation tests. Package-private fields let each test set
 * the project, launch, job run id, child flag and uids directly, while every other getter returns
 * a constant. projectId defaults to 1 and the uids to job-1 and run-1, so tests that start several
 * runs on one server change jobRunUid to keep them apart.
 */
package com.ixriza.ci;

import java.util.List;
import java.util.Map;

/**
 * A context whose values the tests set directly.
 */
class TestContext implements AllureContext {

    Long projectId = 1L;
    /**
     * Null unless a test sets it; with it set, the tests expect the run to join that launch.
     */
    Long launchId;
    /**
     * Set to an existing job run id to find a run by id or, together with child, to reuse it.
     */
    Long jobRunId;
    /**
     * Marks the run as a child of the job run named by jobRunId.
     */
    boolean child;
    String jobUid = "job-1";
    String jobRunUid = "run-1";

    @Override public Long getProjectId() { return projectId; }
    @Override public Long getLaunchId() { return launchId; }
    @Override public String getLaunchName() { return "Launch"; }
    @Override public List<String> getLaunchTags() { return List.of("ci"); }
    @Override public String getCiUrl() { return "http://ci.local"; }
    @Override public String getCiType() { return "test"; }
    @Override public String getJobUid() { return jobUid; }
    @Override public String getJobName() { return "Job"; }
    @Override public String getJobUrl() { return "http://ci.local/job"; }
    /**
     * Both parameter maps use the key BRANCH but with different values, so the job and job-run
     * maps can be told apart.
     */
    @Override public Map<String, String> getJobParameters() { return Map.of("BRANCH", "main"); }
    @Override public Long getJobRunId() { return jobRunId; }
    @Override public String getJobRunName() { return "Run"; }
    @Override public String getJobRunUid() { return jobRunUid; }
    @Override public String getJobRunUrl() { return "http://ci.local/job/1"; }
    @Override public boolean isJobRunChild() { return child; }
    @Override public Map<String, String> getJobRunParameters() { return Map.of("BRANCH", "feature"); }
    @Override public Map<String, String> getSessionVariables() { return Map.of("OS", "linux"); }
}
