/*
 * A deprecated panel that adds nothing to CommonPanel; it only passes the settings factory to the
 * parent constructor.
 */
package io.qameta.allure.jira.testcase;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import io.qameta.allure.jira.common.CommonPanel;

@Deprecated
public class TestCasePanel extends CommonPanel {


    public TestCasePanel(final PluginSettingsFactory settingsFactory) {
        super(settingsFactory);
    }

}
