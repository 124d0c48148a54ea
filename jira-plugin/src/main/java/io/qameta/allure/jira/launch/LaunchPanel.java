/*
 * Adds nothing to CommonPanel, so its context map and query string are exactly those of
 * CommonPanel.
 */
package io.qameta.allure.jira.launch;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import io.qameta.allure.jira.common.CommonPanel;

@Deprecated
public class LaunchPanel extends CommonPanel {

    public LaunchPanel(final PluginSettingsFactory settingsFactory) {
        super(settingsFactory);
    }

}
