/*
 * Limits a web fragment to configured projects. When project access is on, it checks the "project"
 * entry of the render context against the allowed project keys. Otherwise it always shows.
 */
package io.qameta.allure.jira.condition;

import com.atlassian.jira.project.Project;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import io.qameta.allure.jira.settings.Settings;

import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

public class ProjectCondition implements Condition {

    private static final String PROJECT = "project";
    @ComponentImport
    private final PluginSettingsFactory settingsFactory;

    @Inject
    public ProjectCondition(final PluginSettingsFactory settingsFactory) {
        this.settingsFactory = settingsFactory;
    }

    @Override
    public void init(final Map<String, String> map) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> map) {
        final Settings config = new Settings(settingsFactory.createGlobalSettings());
        if (config.isProjectAccess()) {
            // A missing entry, or one that is not a Project, yields an empty Optional, so the
            // fragment is hidden. Only a Project whose key is in the configured set passes.
            return Optional.ofNullable(map.get(PROJECT))
                    .filter(Project.class::isInstance)
                    .map(Project.class::cast)
                    .map(Project::getKey)
                    .filter(config.getProjectKeys()::contains)
                    .isPresent();
        }
        return true;
    }
}
