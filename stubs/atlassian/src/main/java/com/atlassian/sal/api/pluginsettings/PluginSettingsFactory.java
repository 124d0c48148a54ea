/*
 * Stand-in for SAL: a plain stand-in with the members this project calls.
 */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {

    PluginSettings createGlobalSettings();
}
