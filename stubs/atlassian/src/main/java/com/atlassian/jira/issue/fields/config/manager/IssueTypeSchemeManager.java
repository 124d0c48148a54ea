/*
 * Stand-in for Jira: a plain stand-in with the members this project calls.
 */
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IssueTypeSchemeManager {

    /**
     * Starts empty; Jira always has a default issue type scheme.
     */
    private final List<FieldConfigScheme> schemes = new CopyOnWriteArrayList<>();

    public List<FieldConfigScheme> getAllSchemes() {
        return schemes;
    }

    public Collection<IssueType> getIssueTypesForScheme(final FieldConfigScheme scheme) {
        return scheme.getIssueTypes();
    }
}
