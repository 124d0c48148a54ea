/*
 * Web-fragment condition that shows the panel variant for config version "5.17.x". It finds the
 * project's config in the global plugin settings. It displays only when a config exists, its
 * version is exactly "5.17.x", and both the issue-type and group checks in ConditionUtils pass.
 */
package io.qameta.allure.jira.condition;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import io.qameta.allure.jira.settings.Settings;
import io.qameta.allure.jira.settings.SettingsConfig;

import java.util.Map;
import java.util.Optional;

public class ShowIframeCondition implements Condition {

    private final PluginSettingsFactory settingsFactory;

    public ShowIframeCondition(final PluginSettingsFactory settingsFactory) {
        this.settingsFactory = settingsFactory;
    }

    @Override
    public void init(final Map<String, String> params) throws PluginParseException {
        // Nothing to do
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        final String projectKey = ConditionUtils.getProjectKey(context);
        final Settings settings = new Settings(settingsFactory.createGlobalSettings());

        final Optional<SettingsConfig> possibleConfig = settings.getConfigForProject(projectKey);

        if (!possibleConfig.isPresent()) {
            return false;
        }

        final SettingsConfig config = possibleConfig.get();

        // The && chain stops at the first false, so the group lookup, which asks Jira about the
        // logged-in user, runs only after the version and issue-type checks pass.
        return config.getVersion().equals("5.17.x")
                && ConditionUtils.checkIssueTypesCondition(config, context)
                && ConditionUtils.checkGroupsCondition(config);
    }
}
