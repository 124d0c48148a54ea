/*
 * Keeps every Jira integration config as one JSON list under a single plugin-settings key, and
 * each read first pulls in any older per-key settings as one more config. Add, update and delete
 * each copy the current list, change the copy and write the whole list back, so the stored list is
 * only ever replaced as a whole. Project lookup first picks a project-restricted config that lists
 * the project key, and otherwise falls back to a config without project restriction.
 */
package io.qameta.allure.jira.settings;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

public class Settings extends SettingsLegacy {

    public Settings(final PluginSettingsFactory factory) {
        this(factory.createGlobalSettings());
    }

    public Settings(final PluginSettings settings) {
        super(settings);
    }

    /**
     * Returns an empty list when nothing is stored yet. Because getLegacyConfig is called here,
     * every reader of the list also triggers the one-time migration of the older settings.
     */
    public List<SettingsConfig> getConfigs() {
        final List<SettingsConfig> configs = readValue(
                CONFIGS,
                new TypeReference<List<SettingsConfig>>() {
                }
        ).orElse(new ArrayList<>());

        final Optional<SettingsConfig> legacy = getLegacyConfig();

        if (legacy.isPresent()) {
            // The migrated config is added to a copy and written back at once; getLegacyConfig has
            // already cleared the old keys, so the next call finds no legacy data and does not
            // append a second copy.
            final List<SettingsConfig> copy = new ArrayList<>(configs);
            copy.add(legacy.get());
            writeValue(CONFIGS, copy);
            return copy;
        }

        return configs;
    }

    public Optional<SettingsConfig> getConfig(final Predicate<SettingsConfig> filter) {
       return getConfigs().stream().filter(filter).findAny();
    }

    /**
     * Example: with A (project access on, projects [OLD]) and B (project access off), key OLD
     * resolves to A and key X resolves to B; if every config is restricted and none lists the key,
     * the result is empty.
     */
    public Optional<SettingsConfig> getConfigForProject(final String key) {
        if (Objects.isNull(key)) {
            return Optional.empty();
        }

        final Optional<SettingsConfig> projectAccessConfig = getConfigs().stream()
                .filter(SettingsConfig::isProjectAccess)
                .filter(c -> Objects.nonNull(c.getProjects()))
                .filter(c -> c.getProjects().contains(key))
                .findAny();

        if (projectAccessConfig.isPresent()) {
            return projectAccessConfig;
        }

        return getConfig(c -> !c.isProjectAccess());
    }

    public SettingsConfig addConfig(final SettingsConfig config) {
        final List<SettingsConfig> clone = new ArrayList<>(getConfigs());
        // The caller's object is changed in place: any id it carried is replaced by a fresh random
        // UUID before saving.
        config.setId(UUID.randomUUID().toString());
        clone.add(config);
        writeValue(CONFIGS, clone);

        return config;
    }

    public SettingsConfig updateConfig(final String id, final SettingsConfig config) {
        final List<SettingsConfig> clone = new ArrayList<>(getConfigs());
        // Removes the entry with this id and appends the new one, so an updated config moves to
        // the end of the list; when no entry matches, this adds a config under the given id.
        clone.removeIf(c -> c.getId().equals(id));
        config.setId(id);
        clone.add(config);
        writeValue(CONFIGS, clone);

        return config;
    }

    /**
     * An unknown id leaves the list unchanged, but the list is still written back.
     */
    public void deleteConfig(final String id) {
        final List<SettingsConfig> clone = new ArrayList<>(getConfigs());
        clone.removeIf(c -> c.getId().equals(id));
        writeValue(CONFIGS, clone);
    }

}
