/*
 * Supplies launch, job and run metadata for an Allure upload, taken from a Jenkins build and its
 * environment variables. The launch id, run id, launch name and tags come first from environment
 * variables read through AllureJenkinsUtils, and some fall back to values derived from the build.
 * The remaining values come from the build or its parent job. Nothing is cached, so each getter
 * reads the build or the environment again.
 */
package io.qameta.allure.jenkins;

import com.ixriza.ci.AllureContext;

import hudson.EnvVars;
import hudson.model.ParametersAction;
import hudson.model.Run;

import io.qameta.allure.jenkins.util.AllureJenkinsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_JOB_RUN_CHILD;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_JOB_RUN_ID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_LAUNCH_ID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_LAUNCH_NAME;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_LAUNCH_TAGS;

public class AllureJenkinsContext implements AllureContext {

    private final Long projectId;

    private final Run<?, ?> build;

    private final EnvVars env;

    public AllureJenkinsContext(final Long projectId, final Run<?, ?> build, final EnvVars env) {
        this.projectId = projectId;
        this.build = build;
        this.env = env;
    }

    @Override
    public Long getProjectId() {
        return projectId;
    }

    @Override
    public Long getLaunchId() {
        // Returns null when the variable is absent rather than an empty Optional.
        return AllureJenkinsUtils.getLongVariable(ALLURE_LAUNCH_ID, env).orElse(null);
    }

    @Override
    public String getLaunchName() {
        // Fallback example: job name "app" and run name "#12" give "app - #12".
        return AllureJenkinsUtils.getStringVariable(ALLURE_LAUNCH_NAME, env)
                .orElse(String.format("%s - %s", getJobName(), getJobRunName()));
    }

    @Override
    public List<String> getLaunchTags() {
        // The raw tag string is expanded against the environment; without the variable the result
        // is an empty, mutable list.
        return AllureJenkinsUtils.getStringVariable(ALLURE_LAUNCH_TAGS, env)
                .map(tags -> AllureJenkinsUtils.expandValues(tags, env))
                .orElseGet(ArrayList::new);
    }

    @Override
    public String getCiUrl() {
        return AllureJenkinsUtils.getJenkinsBaseUrl();
    }

    @Override
    public String getCiType() {
        return "jenkins";
    }

    @Override
    public String getJobUid() {
        return build.getParent().getFullName();
    }

    @Override
    public String getJobName() {
        return AllureJenkinsUtils.getBuildName(build);
    }

    @Override
    public String getJobUrl() {
        return AllureJenkinsUtils.getJenkinsRelativeUrl(build.getParent().getUrl());
    }

    @Override
    public Map<String, String> getJobParameters() {
        final Map<String, String> parameters = new HashMap<>();
        final Optional<ParametersAction> action = Optional.ofNullable(build.getAction(ParametersAction.class));
        // Only parameter names are recorded here, each with an empty value; getJobRunParameters
        // fills in the real values from env.
        action.ifPresent(parameterValues -> parameterValues.forEach(parameter -> parameters.put(parameter.getName(), "")));
        return parameters;
    }

    @Override
    public Long getJobRunId() {
        return AllureJenkinsUtils.getLongVariable(ALLURE_JOB_RUN_ID, env).orElse(null);
    }

    @Override
    public String getJobRunName() {
        return build.getDisplayName();
    }

    @Override
    public String getJobRunUid() {
        return build.getExternalizableId();
    }

    @Override
    public String getJobRunUrl() {
        return AllureJenkinsUtils.getJenkinsRelativeUrl(build.getUrl());
    }

    @Override
    public boolean isJobRunChild() {
        // Only whether getStringVariable finds the variable matters; its value is never inspected.
        return AllureJenkinsUtils.getStringVariable(ALLURE_JOB_RUN_CHILD, env).isPresent();
    }

    @Override
    public Map<String, String> getJobRunParameters() {
        final Map<String, String> parameters = new HashMap<>();
        // Job parameters with no matching environment entry are left out rather than mapped to
        // null.
        getJobParameters().keySet().forEach(name -> {
            Optional.ofNullable(env.get(name)).ifPresent(value -> parameters.put(name, value));
        });
        return parameters;
    }

    @Override
    public Map<String, String> getSessionVariables() {
        return AllureJenkinsUtils.getEnvironment(env);
    }

}
