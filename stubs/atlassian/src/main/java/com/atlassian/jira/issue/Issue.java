/*
 * Stand-in for Jira: a plain stand-in with the members this project calls.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.issuetype.IssueType;

public class Issue {

    private final IssueType issueType;

    public Issue(final IssueType issueType) {
        this.issueType = issueType;
    }

    public IssueType getIssueType() {
        return issueType;
    }
}
