/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.variable.VariableContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A chain's or a job's build: its definition, variables, working folder and current result.
 */
public class BuildContext implements CommonContext {

    private final BuildContext parentBuildContext;

    private final PlanResultKey planResultKey;

    private final BuildDefinition buildDefinition;

    private final File workingDirectory;

    /**
     * Starts empty and is filled only by callers, whereas Bamboo fills it with the build's
     * effective variables.
     */
    private final VariableContext variableContext = new VariableContext();

    private final CurrentBuildResult currentResult = new CurrentBuildResult();

    public BuildContext(final BuildContext parentBuildContext, final PlanResultKey planResultKey,
                        final BuildDefinition buildDefinition, final File workingDirectory) {
        this.parentBuildContext = parentBuildContext;
        this.planResultKey = planResultKey;
        this.buildDefinition = buildDefinition;
        this.workingDirectory = workingDirectory;
    }

    public BuildContext getParentBuildContext() {
        return parentBuildContext;
    }

    public PlanResultKey getPlanResultKey() {
        return planResultKey;
    }

    public PlanResultKey getResultKey() {
        return planResultKey;
    }

    @Override
    public BuildDefinition getBuildDefinition() {
        return buildDefinition;
    }

    @Override
    public VariableContext getVariableContext() {
        return variableContext;
    }

    @Override
    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public CurrentBuildResult getCurrentResult() {
        return currentResult;
    }

    public static class CurrentBuildResult {

        private final Map<String, String> customBuildData = new HashMap<>();

        public Map<String, String> getCustomBuildData() {
            return customBuildData;
        }
    }
}
