/*
 * Stand-in for Jira: a plain stand-in with the members this project calls.
 */
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.List;

/**
 * An issue type scheme and its types.
 */
public class FieldConfigScheme {

    private final List<IssueType> issueTypes;

    public FieldConfigScheme(final List<IssueType> issueTypes) {
        this.issueTypes = issueTypes;
    }

    public List<IssueType> getIssueTypes() {
        return issueTypes;
    }
}
