/*
 * Collects the picocli options that say where results go and under what names: the project, the
 * launch and its tags, the execution, the CI job and the executor. UploadCommand passes projectId
 * to the AllureUploader constructor, launchId, launchName and tags to prepareLaunch, and the
 * remaining values to prepareExecution along with the created launch's id. Every descriptionKey
 * here matches a DEFAULT_ENV entry in DefaultValueProvider. launchName, executionName,
 * executionUrl, the job fields and executor also have GitLab CI fallbacks.
 */
package io.qameta.allure.ee.commandline.option;

import java.util.List;

import picocli.CommandLine;

public class ModelOptions {

    /**
     * A boxed Long that stays null when neither the flag nor ALLURE_LAUNCH_ID supplies a value;
     * prepareLaunch receives that null as is.
     */
    @CommandLine.Option(
            names = {"--launchId"},
            description = "This launch id will used to upload on allure server.",
            descriptionKey = "launchId"
    )
    private Long launchId;

    @CommandLine.Option(
            names = {"--launchName"},
            description = "This launch name will used to upload on allure server.",
            descriptionKey = "launchName"
    )
    private String launchName;

    /**
     * No descriptionKey, so there is no environment default. Each --tag occurrence adds one
     * element, and the list stays null when none is given.
     */
    @CommandLine.Option(
            names = {"--tag"},
            description = "Multiple parameter. This launch tag will used to upload on allure server."
    )
    private List<String> tags;

    /**
     * Used only for the AllureUploader constructor, not for the launch or execution calls.
     */
    @CommandLine.Option(
            names = {"--projectId"},
            required = true,
            description = "This project id will used to upload on allure server.",
            descriptionKey = "projectId"
    )
    private Long projectId;

    /**
     * The only execution or launch name field without a GitLab CI fallback.
     */
    @CommandLine.Option(
            names = {"--executionId"},
            description = "This execution id will used to upload on allure server.",
            descriptionKey = "executionId"
    )
    private Long executionId;

    /**
     * Under GitLab CI, defaults to the pipeline id when ALLURE_EXECUTION_NAME is blank or unset.
     */
    @CommandLine.Option(
            names = {"--executionName"},
            description = "This execution name will used to upload on allure server.",
            descriptionKey = "executionName"
    )
    private String executionName;

    @CommandLine.Option(
            names = {"--executionUrl"},
            description = "This execution url will used to upload on allure server.",
            descriptionKey = "executionUrl"
    )
    private String executionUrl;

    @CommandLine.Option(
            names = {"--jobName"},
            description = "This job name will used to upload on allure server.",
            descriptionKey = "jobName"
    )
    private String jobName;

    /**
     * Under GitLab CI, defaults to the GitLab project id.
     */
    @CommandLine.Option(
            names = {"--jobExternalId"},
            description = "This job external id will used to upload on allure server.",
            descriptionKey = "jobExternalId"
    )
    private String jobExternalId;

    @CommandLine.Option(
            names = {"--jobUrl"},
            description = "This job url will used to upload on allure server.",
            descriptionKey = "jobUrl"
    )
    private String jobUrl;

    /**
     * Under GitLab CI, defaults to the literal "gitlab" unless ALLURE_EXECUTOR is non-blank.
     */
    @CommandLine.Option(
            names = {"--executor"},
            description = "This executor will used to upload on allure server.",
            descriptionKey = "executor"
    )
    private String executor;

    public Long getLaunchId() {
        return launchId;
    }

    public String getLaunchName() {
        return launchName;
    }

    public List<String> getTags() {
        return tags;
    }

    public Long getProjectId() {
        return projectId;
    }

    public Long getExecutionId() {
        return executionId;
    }

    public String getExecutionName() {
        return executionName;
    }

    public String getExecutionUrl() {
        return executionUrl;
    }

    public String getJobName() {
        return jobName;
    }

    public String getJobExternalId() {
        return jobExternalId;
    }

    public String getJobUrl() {
        return jobUrl;
    }

    public String getExecutor() {
        return executor;
    }
}
