/*
 * Adapts a running Bamboo chain (plan) to AllureContext for starting and stopping an Allure job
 * run. It combines the plugin's server config, the Bamboo base URL, the chain, its execution and
 * the variable definitions passed in. Job identity (key, name, URL) comes from the master chain
 * when this chain is a branch, so branches report under their master's job. Run identity comes
 * from the execution's result key and build number. Launch name and tags are config templates
 * whose ${name} placeholders are resolved against the variable values, and branch chains add a
 * Branch parameter.
 */
package io.qameta.allure.bamboo.ee;

import com.atlassian.bamboo.chains.ChainExecution;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.variable.VariableDefinitionContext;
import com.atlassian.bamboo.variable.VariableType;

import io.qameta.allure.bamboo.ee.config.AllureServerConfig;
import io.qameta.allure.bamboo.ee.util.AllureBambooUtils;
import com.ixriza.ci.AllureContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.text.StrSubstitutor;

/**
 * Bamboo chain context.
 */
public class AllureBambooChainContext implements AllureContext {

    private final AllureServerConfig config;

    private String baseUrl;

    private final ImmutableChain chain;

    private final ChainExecution execution;

    /**
     * Keyed by variable name. getVariables flattens it to name-to-value on every call, and every
     * variable-based getter here depends on it; an empty map makes them all see no variables.
     */
    private final Map<String, VariableDefinitionContext> variables;

    public AllureBambooChainContext(final AllureServerConfig config,
                                    final String baseUrl,
                                    final ImmutableChain chain,
                                    final ChainExecution execution,
                                    final Map<String, VariableDefinitionContext> variables) {
        this.config = config;
        this.baseUrl = baseUrl;
        this.chain = chain;
        this.execution = execution;
        this.variables = variables;
    }

    @Override
    public Long getProjectId() {
        return config.getProjectId();
    }

    @Override
    public Long getLaunchId() {
        return AllureBambooUtils.getLongVariable(AllureConstants.ALLURE_LAUNCH_ID, getVariables()).orElse(null);
    }

    @Override
    public String getLaunchName() {
        // StrSubstitutor swaps each ${name} for the matching variable value and leaves unknown
        // names as literal text. For example, with buildNumber=12 the template "Run
        // ${buildNumber}" becomes "Run 12".
        final StrSubstitutor vars = new StrSubstitutor(getVariables());
        return vars.replace(config.getLaunchName());
    }

    @Override
    public List<String> getLaunchTags() {
        final StrSubstitutor vars = new StrSubstitutor(getVariables());
        // Each tag is resolved on its own against the same variable values, and the tag order is
        // kept.
        return config.getLaunchTags().stream()
                .map(vars::replace)
                .collect(Collectors.toList());
    }

    @Override
    public String getCiUrl() {
        return baseUrl;
    }

    @Override
    public String getCiType() {
        return "bamboo";
    }

    @Override
    public String getJobUid() {
        // The master chain's key is used, so a branch and its master share one job uid.
        return getMasterChain().getKey();
    }

    @Override
    public String getJobName() {
        return getMasterChain().getName();
    }

    @Override
    public String getJobUrl() {
        return AllureBambooUtils.getKeyUrl(baseUrl, getMasterChain().getKey());
    }

    @Override
    public Map<String, String> getJobParameters() {
        // Only PLAN-type variables are declared as job parameters, each with an empty value;
        // getJobRunParameters reports the same names with their actual values.
        final Map<String, String> parameters = variables
                .entrySet()
                .stream()
                .filter(e -> e.getValue().getVariableType().equals(VariableType.PLAN))
                .collect(Collectors.toMap(Map.Entry::getKey, e -> ""));

        // The Branch parameter is declared only for branch chains whose shortJobName variable is
        // set.
        getBranch().ifPresent(branch -> parameters.put(AllureConstants.BAMBOO_BRANCH_PARAMETER, ""));
        return parameters;
    }

    @Override
    public Long getJobRunId() {
        return AllureBambooUtils.getLongVariable(AllureConstants.ALLURE_JOB_RUN_ID, getVariables()).orElse(null);
    }

    @Override
    public String getJobRunName() {
        // The build number is turned into text to serve as the run name, e.g. 57 becomes "57".
        return Objects.toString(execution.getBuildIdentifier().getBuildNumber());
    }

    @Override
    public String getJobRunUid() {
        return execution.getPlanResultKey().getKey();
    }

    @Override
    public String getJobRunUrl() {
        return AllureBambooUtils.getKeyUrl(baseUrl, execution.getPlanResultKey().getKey());
    }

    @Override
    public boolean isJobRunChild() {
        // A run counts as a child if Bamboo triggered it as a rerun or if ALLURE_JOB_RUN_CHILD is
        // set to any value, including an empty one.
        final boolean isRebuild = "com.atlassian.bamboo.plugin.system.triggerReason:RerunBuildTriggerReason"
                .equals(execution.getTriggerReason().getKey());
        final boolean hasJobRunChildVariable = AllureBambooUtils.getStringVariable(
                AllureConstants.ALLURE_JOB_RUN_CHILD, getVariables())
                .isPresent();
        return isRebuild || hasJobRunChildVariable;
    }

    @Override
    public Map<String, String> getJobRunParameters() {
        final Map<String, String> parameters = variables
                .entrySet()
                .stream()
                .filter(e -> e.getValue().getVariableType().equals(VariableType.PLAN))
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getValue()));

        // Here Branch carries the shortJobName value, matching the empty-valued entry that
        // getJobParameters declares.
        getBranch().ifPresent(branch -> parameters.put(AllureConstants.BAMBOO_BRANCH_PARAMETER, branch));
        return parameters;
    }

    @Override
    public Map<String, String> getSessionVariables() {
        // A fresh empty map on each call, so chain-level runs report no session variables.
        return new HashMap<>();
    }

    private ImmutableChain getMasterChain() {
        // A null master means this chain is itself the master.
        return Optional.ofNullable(chain.getMaster()).orElse(chain);
    }

    private Optional<String> getBranch() {
        // Only a branch chain, one with a master, has a branch name. It is read from the
        // shortJobName variable and stays empty if that variable is absent.
        return Objects.nonNull(chain.getMaster())
                ? AllureBambooUtils.getStringVariable(AllureConstants.BAMBOO_SHORT_JOB_NAME, getVariables())
                : Optional.empty();
    }

    /**
     * Get bamboo variables.
     *
     * @return all bamboo variables.
     */
    public Map<String, String> getVariables() {
        // A new map is built on every call, so changes to the result never reach the underlying
        // definitions.
        final Map<String, String> result = new HashMap<>();
        variables.forEach((key, variable) -> result.put(key, variable.getValue()));
        return result;
    }
}
