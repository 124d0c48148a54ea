/*
 * Shows a web fragment only when the integration is configured enough to use. That means an
 * endpoint is set and at least one of the issue tracker id or integration id is set. Settings are
 * read from global plugin settings on each call.
 */
package io.qameta.allure.jira.condition;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import io.qameta.allure.jira.settings.Settings;

import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

public class PluginEnabled implements Condition {

    @ComponentImport
    private final PluginSettingsFactory settingsFactory;

    @Inject
    public PluginEnabled(final PluginSettingsFactory settingsFactory) {
        this.settingsFactory = settingsFactory;
    }

    @Override
    public void init(final Map<String, String> map) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> map) {
        final Settings config = new Settings(settingsFactory.createGlobalSettings());
        // Either id is enough. For example, an endpoint plus only an integration id gives true,
        // while an endpoint with neither id gives false.
        final boolean hasIntegrationId = Objects.nonNull(config.getIssueTrackerId()) || Objects.nonNull(config.getIntegrationId());
        return Objects.nonNull(config.getEndpoint()) && hasIntegrationId;
    }
}
