/*
 * Adapts one Bamboo job's build context to AllureContext by reading Allure identifiers from a flat
 * string map that is built once, in the constructor. The map merges the current result's custom
 * build data with the parent chain's effective variables. This lets values that
 * AllurePlanWrapperAction.populateAllJobs put into custom build data at chain start be read back
 * here. Only the project id, launch id, job uid and job run uid are looked up; every other
 * accessor returns null or false.
 */
package io.qameta.allure.bamboo.ee;

import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.variable.VariableContext;

import io.qameta.allure.bamboo.ee.util.AllureBambooUtils;
import com.ixriza.ci.AllureContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Bamboo build context.
 */
public class AllureBambooBuildContext implements AllureContext {

    /**
     * Filled once at construction and never rebuilt. getSessionVariables hands out this same
     * instance, so a caller that changes it also changes what the id getters return.
     */
    private final Map<String, String> env;

    @SuppressWarnings("unchecked")
    public AllureBambooBuildContext(final BuildContext context) {
        this.env = toEnv(context);
    }

    @Override
    public Long getProjectId() {
        // An absent variable yields null rather than an empty Optional, so callers must
        // null-check.
        return AllureBambooUtils.getLongVariable(AllureConstants.ALLURE_PROJECT_ID, env).orElse(null);
    }

    @Override
    public Long getLaunchId() {
        return AllureBambooUtils.getLongVariable(AllureConstants.ALLURE_LAUNCH_ID, env).orElse(null);
    }

    @Override
    public String getLaunchName() {
        return null;
    }

    @Override
    public List<String> getLaunchTags() {
        return null;
    }

    @Override
    public String getCiUrl() {
        return null;
    }

    @Override
    public String getCiType() {
        return null;
    }

    @Override
    public String getJobUid() {
        return AllureBambooUtils.getStringVariable(AllureConstants.ALLURE_JOB_UID, env).orElse(null);
    }

    @Override
    public String getJobName() {
        return null;
    }

    @Override
    public String getJobUrl() {
        return null;
    }

    @Override
    public Map<String, String> getJobParameters() {
        return null;
    }

    @Override
    public Long getJobRunId() {
        return null;
    }

    @Override
    public String getJobRunName() {
        return null;
    }

    @Override
    public String getJobRunUid() {
        return AllureBambooUtils.getStringVariable(AllureConstants.ALLURE_JOB_RUN_UID, env).orElse(null);
    }

    @Override
    public String getJobRunUrl() {
        return null;
    }

    @Override
    public boolean isJobRunChild() {
        return false;
    }

    @Override
    public Map<String, String> getJobRunParameters() {
        return null;
    }

    @Override
    public Map<String, String> getSessionVariables() {
        return env;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> toEnv(final BuildContext context) {
        final Map<String, String> env = new HashMap<>();
        // Custom build data is copied first so that parent variables, copied next, overwrite it on
        // a key clash; if both hold ALLURE_LAUNCH_ID, the parent variable's value wins.
        context.getCurrentResult().getCustomBuildData().forEach(env::put);
        // A job without a parent build context gets only its custom build data; the Optional keeps
        // a null parent from failing here.
        final Optional<VariableContext> variables = Optional
                .ofNullable(context.getParentBuildContext())
                .map(CommonContext::getVariableContext);

        variables.ifPresent(vars -> vars.getEffectiveVariables().forEach((k, v) -> env.put(k, v.getValue())));

        return env;
    }
}
