/*
 * Stand-in for Jira: a plain stand-in with the members this project calls.
 */
package com.atlassian.jira.issue;

public interface IssueConstant {

    String getId();

    String getName();
}
