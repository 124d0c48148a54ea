/*
 * Shows a web fragment only when one global plugin setting equals an expected string. The
 * setting's key and the expected string come from the condition's "parameter" and "value" entries.
 * Both are read once in init, which must run before shouldDisplay, since that is where the fields
 * are set.
 */
package io.qameta.allure.jira.condition;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

public class ParameterCondition implements Condition {

    /**
     * Key looked up in global settings; set in init.
     */
    private String parameter;
    /**
     * Expected value compared against the stored setting; set in init.
     */
    private String value;

    @ComponentImport
    private final PluginSettingsFactory settingsFactory;

    @Inject
    public ParameterCondition(final PluginSettingsFactory settingsFactory) {
        this.settingsFactory = settingsFactory;
    }

    @Override
    public void init(final Map<String, String> map) throws PluginParseException {
        // Both entries are required; a missing one fails plugin parsing instead of leaving a null
        // that shouldDisplay would later use.
        this.parameter = getNonNullValueFromParameter(map, "parameter");
        this.value = getNonNullValueFromParameter(map, "value");
    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> map) {
        final PluginSettings globalSettings = settingsFactory.createGlobalSettings();
        // The stored object must be a String equal to value. With parameter "mode" and value "on",
        // a stored "on" shows the fragment, while a stored null or "off" hides it.
        return Optional.ofNullable(globalSettings.get(parameter))
                .filter(value::equals)
                .isPresent();
    }

    /**
     * Returns the entry or throws PluginParseException naming the missing key and this class.
     */
    private String getNonNullValueFromParameter(final Map<String, String> params, final String parameter) {
        final String value = params.get(parameter);
        if (value == null) {
            String message = "No '%s' parameter specified for condition: %s";
            throw new PluginParseException(String.format(message, parameter, this.getClass().getName()));
        }
        return value;
    }

}
