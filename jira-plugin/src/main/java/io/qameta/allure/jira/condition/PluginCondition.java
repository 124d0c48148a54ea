/*
 * Web condition that decides whether a UI fragment is shown, based on the plugin's stored config
 * for the current project. init must run before shouldDisplay, since it stores the name of a
 * config field and the value that field must equal. shouldDisplay loads global settings, finds the
 * config for the project in the context, reads the named field by reflection and compares its text
 * with the expected value. When they match, the config's optional issue-type and group limits must
 * also pass. Missing context entries and unknown field names raise PluginParseException.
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
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import io.qameta.allure.jira.settings.Settings;
import io.qameta.allure.jira.settings.SettingsConfig;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

public class PluginCondition implements Condition {

    private static final String PROJECT = "project";

    @ComponentImport
    private final PluginSettingsFactory settingsFactory;
    /**
     * Name of a SettingsConfig field, taken from the 'parameter' entry in init.
     */
    private String parameter;
    /**
     * Expected text of that field, taken from the 'value' entry; it is compared with equals, so
     * case matters.
     */
    private String value;

    @Inject
    public PluginCondition(final PluginSettingsFactory settingsFactory) {
        this.settingsFactory = settingsFactory;
    }

    @Override
    public void init(final Map<String, String> map) throws PluginParseException {
        // Both entries are required, so a missing one fails here at init rather than on each
        // display check.
        this.parameter = getNonNullValueFromParameter(map, "parameter");
        this.value = getNonNullValueFromParameter(map, "value");
    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> map) {
        final String projectKey = getProjectKey(map);
        // A new Settings wrapper over global plugin settings is built on every call; this class
        // caches nothing between calls.
        final Settings settings = new Settings(settingsFactory.createGlobalSettings());
        final Optional<SettingsConfig> possibleConfig = settings.getConfigForProject(projectKey);
        // A project with no stored config hides the fragment.
        if (!possibleConfig.isPresent()) {
            return false;
        }
        final SettingsConfig config = possibleConfig.get();
        final String parameterValue = getStringParameterValue(config, parameter);
        // Exact match on toString: for a boolean field holding true the text is "true", so value
        // "true" passes and "True" does not.
        if (!parameterValue.equals(value)) {
            return false;
        }
        // The issue-type check runs first, and && skips the group check when it fails.
        return checkIssueTypesCondition(config, map) && checkGroupsCondition(config);
    }

    // Reads the config field with the given name via reflection.
    private static String getStringParameterValue(final SettingsConfig config, final String parameter) {
        try {
            // getDeclaredField finds only fields declared on SettingsConfig itself, not inherited
            // ones; setAccessible lets private fields be read.
            final Field field = SettingsConfig.class.getDeclaredField(parameter);
            field.setAccessible(true);
            // A null field value throws NullPointerException here, and the catch turns it into the
            // same 'No such parameter' error as an unknown name.
            return field.get(config).toString();
        } catch (Exception e) {
            throw new PluginParseException(String.format("No such parameter %s in config", parameter));
        }
    }

    private static String getProjectKey(final Map<String, Object> map) {
        final String message = "No 'project' parameter specified for condition: ";
        // The context's 'project' entry must be a Project; a missing entry or one of another type
        // throws PluginParseException.
        return Optional.ofNullable(map.get(PROJECT))
                .filter(Project.class::isInstance)
                .map(Project.class::cast)
                .map(Project::getKey)
                .orElseThrow(() -> new PluginParseException(message.concat(PluginCondition.class.getName())));
    }

    private static String getNonNullValueFromParameter(final Map<String, String> params, final String parameter) {
        final String value = params.get(parameter);
        if (value == null) {
            final String message = "No '%s' parameter specified for condition: %s";
            throw new PluginParseException(String.format(message, parameter, PluginCondition.class.getName()));
        }
        return value;
    }

    private static boolean checkGroupsCondition(final SettingsConfig config) {
        // With group access off, every user passes; otherwise the user must be in at least one
        // configured group, and an empty group list hides the fragment.
        if (!config.isGroupAccess()) {
            return true;
        }
        final JiraAuthenticationContext authContext = ComponentAccessor.getJiraAuthenticationContext();
        // For an anonymous request this user is null, and the result then depends on how
        // GroupManager handles a null user.
        final ApplicationUser user = authContext.getLoggedInUser();
        final GroupManager groupManager = ComponentAccessor.getGroupManager();
        return config.getGroups().stream()
                .anyMatch(group -> groupManager.isUserInGroup(user, group));
    }

    private static boolean checkIssueTypesCondition(final SettingsConfig config, final Map<String, Object> map) {
        if (!config.isIssueTypesAccess()) {
            return true;
        }
        // getIssueTypeId runs once per configured ID until one matches, and never runs when the
        // list is empty, so an empty list hides the fragment without needing an issue in the
        // context.
        return config.getIssuesTypes().stream().anyMatch(issueType -> issueType.equals(getIssueTypeId(map)));
    }

    private static String getIssueTypeId(final Map<String, Object> map) {
        final String message = "No 'issue' parameter specified for condition: ";
        // A missing entry, a non-Issue value, or an issue whose type or type ID is null all end in
        // PluginParseException.
        return Optional.ofNullable(map.get("issue"))
                .filter(Issue.class::isInstance)
                .map(Issue.class::cast)
                .map(Issue::getIssueType)
                .map(IssueConstant::getId)
                .orElseThrow(() -> new PluginParseException(message.concat(PluginCondition.class.getName())));
    }
}
