/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.plan.PlanResultKey;

import java.util.List;

/**
 * A running chain: its result key, build number, trigger reason, stages and execution context.
 */
public class ChainExecution {

    private final PlanResultKey planResultKey;

    private final int buildNumber;

    private final String triggerReasonKey;

    private final List<StageExecution> stages;

    private final ExecutionContext executionContext = new ExecutionContext();

    public ChainExecution(final PlanResultKey planResultKey, final int buildNumber, final String triggerReasonKey,
                          final List<StageExecution> stages) {
        this.planResultKey = planResultKey;
        this.buildNumber = buildNumber;
        this.triggerReasonKey = triggerReasonKey;
        this.stages = stages;
    }

    public PlanResultKey getPlanResultKey() {
        return planResultKey;
    }

    public BuildIdentifier getBuildIdentifier() {
        return () -> buildNumber;
    }

    public TriggerReason getTriggerReason() {
        return () -> triggerReasonKey;
    }

    public List<StageExecution> getStages() {
        return stages;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public interface BuildIdentifier {
        int getBuildNumber();
    }

    public interface TriggerReason {
        String getKey();
    }
}
