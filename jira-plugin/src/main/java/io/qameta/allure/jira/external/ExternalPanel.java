/*
 * Issue panel context provider that reuses CommonPanel's config lookup and changes only the query
 * string.
 */
package io.qameta.allure.jira.external;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import io.qameta.allure.jira.common.CommonPanel;
import io.qameta.allure.jira.settings.SettingsConfig;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ExternalPanel extends CommonPanel {

    public ExternalPanel(final PluginSettingsFactory settingsFactory) {
        super(settingsFactory);
    }

    /**
     * Unlike CommonPanel.getQuery, this ignores the config version and always sends integrationId.
     * For example, a "3.x.x" config with id 7 on issue ABC-1 gives
     * integrationId=7&issueKey=ABC-1&timestamp= followed by the current milliseconds.
     */
    @Override
    protected String getQuery(final String issueKey, final SettingsConfig config) {
        final List<String> parameters =
                Arrays.asList(
                        String.format("integrationId=%s", config.getIntegrationId()),
                        String.format("issueKey=%s", issueKey),
                        String.format("timestamp=%s", System.currentTimeMillis())
                );
        return StringUtils.join(parameters, "&");
    }

}
