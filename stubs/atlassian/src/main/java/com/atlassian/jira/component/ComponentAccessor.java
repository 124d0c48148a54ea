/*
 * Stand-in for Jira: a plain stand-in with the members this project calls.
 */
package com.atlassian.jira.component;

import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;

/**
 * Jira's components, one of each for the whole process.
 */
public final class ComponentAccessor {

    /**
     * These are plain objects created once at class load, while Jira looks each component up in
     * its running container.
     */
    private static final ProjectManager PROJECT_MANAGER = new ProjectManager();

    private static final GroupManager GROUP_MANAGER = new GroupManager();

    private static final IssueTypeSchemeManager ISSUE_TYPE_SCHEME_MANAGER = new IssueTypeSchemeManager();

    private static final JiraAuthenticationContext AUTHENTICATION_CONTEXT = new JiraAuthenticationContext();

    private ComponentAccessor() {
    }

    public static ProjectManager getProjectManager() {
        return PROJECT_MANAGER;
    }

    public static GroupManager getGroupManager() {
        return GROUP_MANAGER;
    }

    public static IssueTypeSchemeManager getIssueTypeSchemeManager() {
        return ISSUE_TYPE_SCHEME_MANAGER;
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return AUTHENTICATION_CONTEXT;
    }
}
