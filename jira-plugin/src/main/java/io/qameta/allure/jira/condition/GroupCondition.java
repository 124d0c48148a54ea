/*
 * Decides whether a Jira web fragment is shown, based on group membership. Each call to
 * shouldDisplay reads the global plugin settings afresh. When group access is switched on, the
 * fragment is shown only if the logged-in user belongs to at least one configured group. Otherwise
 * it is always shown.
 */
package io.qameta.allure.jira.condition;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import io.qameta.allure.jira.settings.Settings;

import java.util.Map;

import javax.inject.Inject;

public class GroupCondition implements Condition {

    /**
     * Injected by the framework; used on every shouldDisplay call, so settings changes take effect
     * without re-creating the condition.
     */
    @ComponentImport
    private final PluginSettingsFactory settingsFactory;

    @Inject
    public GroupCondition(final PluginSettingsFactory settingsFactory) {
        this.settingsFactory = settingsFactory;
    }

    /**
     * Takes no parameters; all configuration comes from the global settings.
     */
    @Override
    public void init(final Map<String, String> map) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> map) {
        // Settings are built per call rather than cached, so a change to the group list applies on
        // the next render.
        final Settings config = new Settings(settingsFactory.createGlobalSettings());
        if (config.isGroupAccess()) {
            final JiraAuthenticationContext authContext = ComponentAccessor.getJiraAuthenticationContext();
            final ApplicationUser user = authContext.getLoggedInUser();
            final GroupManager groupManager = ComponentAccessor.getGroupManager();
            // An empty group list makes anyMatch return false, so with group access on and no
            // groups configured the fragment is hidden for everyone.
            return config.getGroupNames().stream()
                    .anyMatch(group -> groupManager.isUserInGroup(user, group));
        }
        return true;
    }
}
