/*
 * Stand-in for Jira: a plain stand-in with the members this project calls.
 */
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

/**
 * Gives a web panel's template its context.
 */
public abstract class AbstractJiraContextProvider {

    public abstract Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper);
}
