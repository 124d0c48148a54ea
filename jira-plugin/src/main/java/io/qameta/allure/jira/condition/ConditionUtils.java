/*
 * Static helpers shared by ShowIframeCondition and ShowOldIframeCondition. getProjectKey pulls the
 * project key out of a web-fragment context. The two check methods apply a config's group and
 * issue-type restrictions, and each returns true when its restriction is switched off.
 */
package io.qameta.allure.jira.condition;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;

import io.qameta.allure.jira.settings.SettingsConfig;

import java.util.Map;
import java.util.Optional;

public final class ConditionUtils {

    /**
     * Throwing keeps even reflective instantiation from producing an instance.
     */
    private ConditionUtils() {
        throw new IllegalStateException("Can't instantiate utility class");
    }

    public static String getProjectKey(final Map<String, Object> context) {
        final String message = "No 'project' parameter specified for condition: ";
        // Fails with PluginParseException when 'project' is absent or is not a Project, rather
        // than returning null.
        return Optional.ofNullable(context.get("project"))
                .filter(Project.class::isInstance)
                .map(Project.class::cast)
                .map(Project::getKey)
                .orElseThrow(() -> new PluginParseException(message + ShowOldIframeCondition.class.getName()));
    }

    public static boolean checkGroupsCondition(final SettingsConfig config) {
        if (!config.isGroupAccess()) {
            return true;
        }

        final JiraAuthenticationContext authContext = ComponentAccessor.getJiraAuthenticationContext();
        final ApplicationUser user = authContext.getLoggedInUser();
        final GroupManager groupManager = ComponentAccessor.getGroupManager();

        // The user must be in at least one listed group, so an empty group list hides the panel
        // from everyone while group access is on.
        return config.getGroups().stream().anyMatch(group ->
                groupManager.isUserInGroup(user, group)
        );
    }

    public static boolean checkIssueTypesCondition(final SettingsConfig config, final Map<String, Object> context) {
        if (!config.isIssueTypesAccess()) {
            return true;
        }

        // getIssueTypeId runs inside the lambda, once per listed type until one matches. An empty
        // type list therefore returns false without reading the context, while a non-empty one
        // throws if the context holds no Issue.
        return config.getIssuesTypes().stream().anyMatch(issueType ->
                issueType.equals(getIssueTypeId(context))
        );
    }

    private static String getIssueTypeId(final Map<String, Object> context) {
        final String message = "No 'issue' parameter specified for condition: ";
        return Optional.ofNullable(context.get("issue"))
                .filter(Issue.class::isInstance)
                .map(Issue.class::cast)
                .map(Issue::getIssueType)
                .map(IssueConstant::getId)
                .orElseThrow(() -> new PluginParseException(message + ShowOldIframeCondition.class.getName()));
    }
}
