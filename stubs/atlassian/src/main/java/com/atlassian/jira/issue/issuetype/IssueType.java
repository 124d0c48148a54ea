/*
 * Stand-in for Jira: a plain stand-in with the members this project calls.
 */
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.issue.IssueConstant;

public class IssueType implements IssueConstant {

    private final String id;

    private final String name;

    public IssueType(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
