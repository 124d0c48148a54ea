/*
 * Stand-in for Jira: a plain stand-in with the members this project calls.
 */
package com.atlassian.jira.plugin.webfragment.model;

import com.atlassian.jira.project.Project;

import java.util.Map;

/**
 * The page a web fragment is shown on: its parameters and project.
 */
public class JiraHelper {

    private final Map<String, Object> contextParams;

    private final Project project;

    public JiraHelper(final Map<String, Object> contextParams, final Project project) {
        this.contextParams = contextParams;
        this.project = project;
    }

    public Map<String, Object> getContextParams() {
        return contextParams;
    }

    public Project getProject() {
        return project;
    }
}
