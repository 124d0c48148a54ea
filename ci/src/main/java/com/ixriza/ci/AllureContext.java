/*
 * Exposes the project, launch, CI job and job-run identifiers, names, URLs and key-value maps that
 * both operation classes read when they build launch, job, run and session requests for the
 * server.
 */
package com.ixriza.ci;

import java.util.List;
import java.util.Map;

public interface AllureContext {

    Long getProjectId();

    Long getLaunchId();

    String getLaunchName();

    List<String> getLaunchTags();

    String getCiUrl();

    String getCiType();

    String getJobUid();

    String getJobName();

    String getJobUrl();

    Map<String, String> getJobParameters();

    Long getJobRunId();

    String getJobRunName();

    String getJobRunUid();

    String getJobRunUrl();

    boolean isJobRunChild();

    Map<String, String> getJobRunParameters();

    Map<String, String> getSessionVariables();
}
