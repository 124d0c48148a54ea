/*
 * Supplies the template context for an issue panel that points at an external service.
 * getContextMap reads the issue and project keys from the JiraHelper and looks up the project's
 * config in the global plugin settings. When a config exists, it stores that config's endpoint and
 * a query string built by getQuery. Subclasses replace getQuery to change only the parameters.
 */
package io.qameta.allure.jira.common;

import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import io.qameta.allure.jira.settings.Settings;
import io.qameta.allure.jira.settings.SettingsConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class CommonPanel extends AbstractJiraContextProvider {

    private final PluginSettingsFactory settingsFactory;

    public CommonPanel(PluginSettingsFactory settingsFactory) {
        this.settingsFactory = settingsFactory;
    }

    @SuppressWarnings("PMD.NullAssignment")
    @Override
    public Map<String, Object> getContextMap(final ApplicationUser user, final JiraHelper jiraHelper) {
        // The value under 'issue' is turned into text with toString and sent as the issue key.
        final String issueKey = jiraHelper.getContextParams().get("issue").toString();
        final String projectKey = jiraHelper.getProject().getKey();

        // A new Settings wraps the global plugin settings on each call, so each render reads the
        // configs as currently stored.
        final Settings settings = new Settings(settingsFactory.createGlobalSettings());

        final Optional<SettingsConfig> config = settings.getConfigForProject(projectKey);

        // With no config for the project the map stays empty, so the template gets neither
        // endpoint nor queryParams.
        final Map<String, Object> context = new HashMap<>();
        if (config.isPresent()) {
            context.put("endpoint", config.get().getEndpoint());
            context.put("queryParams", getQuery(issueKey, config.get()));
        }

        return context;
    }

    @SuppressWarnings("PMD.NullAssignment")
    protected String getQuery(final String issueKey, final SettingsConfig config) {
            // Version "3.x.x" names the id parameter issueTrackerId, and any other version names
            // it integrationId. For example, version "3.x.x", id 7 and issue ABC-1 give
            // issueTrackerId=7&issueKey=ABC-1&timestamp= followed by the current epoch
            // milliseconds, so the query differs on every render.
            final String integrationParameter = config.getVersion().equals("3.x.x")
                    ? String.format("issueTrackerId=%s", config.getIntegrationId())
                    : String.format("integrationId=%s", config.getIntegrationId());
            final List<String> parameters =
                    Arrays.asList(
                            integrationParameter,
                            String.format("issueKey=%s", issueKey),
                            String.format("timestamp=%s", System.currentTimeMillis())
                    );
            return StringUtils.join(parameters, "&");
    }
}
