/*
 * Reads the older flat settings, one plugin-settings key per field, and turns them into a single
 * SettingsConfig, removing those keys as it goes. It also holds the JSON read and write helpers
 * and the shared PluginSettings that Settings uses for the config list. Booleans are stored as the
 * strings "on" and "off", and lists are read only when the stored value is already a List.
 */
package io.qameta.allure.jira.settings;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class SettingsLegacy {

    /**
     * Only this exact string counts as true for stored flags; "off", any other text or a missing
     * key reads as false.
     */
    public static final String ON = "on";
    
    public static final String OFF = "off";

    /**
     * Key of the JSON-serialized list of configs; protected so that Settings can read and write it
     * through readValue and writeValue.
     */
    protected static final String CONFIGS = "allure.configs";

    private static final String ENDPOINT = "allure.endpoint";

    private static final String VERSION = "allure.version";

    private static final String INTEGRATION_ID = "allure.integrationId";

    private static final String ISSUE_TRACKER_ID = "allure.issueTrackerId";

    private static final String PROJECT_ACCESS = "allure.projectAccess";

    private static final String PROJECT_KEYS = "allure.projectKeys";

    private static final String GROUP_ACCESS = "allure.groupAccess";

    private static final String GROUP_NAMES = "allure.groupNames";

    private final ObjectMapper mapper;

    private final PluginSettings settings;

    protected SettingsLegacy(final PluginSettings settings) {
        this.settings = settings;
        // Unknown JSON properties are ignored, so stored configs that carry extra fields still
        // load. A single JSON value is accepted where a list is expected and is read as a
        // one-element list.
        this.mapper = new ObjectMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
    }

    /**
     * Migration runs only when the old endpoint key is set, and each run gives the config a new
     * random id.
     */
    public Optional<SettingsConfig> getLegacyConfig() {
        if (Objects.nonNull(getSettings().get(ENDPOINT))) {
            final SettingsConfig config = new SettingsConfig();
            config.setId(UUID.randomUUID().toString());
            config.setEndpoint(getStringProperty(ENDPOINT).orElse(null));
            config.setGroupAccess(getBooleanProperty(GROUP_ACCESS));
            config.setGroups(getListProperty(GROUP_NAMES).orElseGet(ArrayList::new));
            config.setProjectAccess(getBooleanProperty(PROJECT_ACCESS));
            config.setProjects(getListProperty(PROJECT_KEYS).orElseGet(ArrayList::new));
            // A missing version defaults to "3.x.x", and that value selects the issueTrackerId key
            // as the integration id; any other version reads the integrationId key.
            final String version = getStringProperty(VERSION).orElse("3.x.x");
            config.setVersion(version);
            if (version.equals("3.x.x")) {
                config.setIntegrationId(getStringProperty(ISSUE_TRACKER_ID).orElse(null));
            } else {
                config.setIntegrationId(getStringProperty(INTEGRATION_ID).orElse(null));
            }

            // Clearing every old key makes this a one-shot conversion: the next call sees no
            // endpoint and returns empty. Settings.getConfigs depends on this so it does not
            // append the legacy config again.
            getSettings().put(ENDPOINT, null);
            getSettings().put(VERSION, null);
            getSettings().put(INTEGRATION_ID, null);
            getSettings().put(ISSUE_TRACKER_ID, null);
            getSettings().put(GROUP_ACCESS, null);
            getSettings().put(GROUP_NAMES, null);
            getSettings().put(PROJECT_ACCESS, null);
            getSettings().put(PROJECT_KEYS, null);

            return Optional.of(config);
        }

        return Optional.empty();
    }

    public String getEndpoint() {
        return getStringProperty(ENDPOINT).orElse(null);
    }

    public String getIntegrationId() {
        return getStringProperty(INTEGRATION_ID).orElse(null);
    }

    public String getIssueTrackerId() {
        return getStringProperty(ISSUE_TRACKER_ID).orElse(null);
    }

    public boolean isGroupAccess() {
        return getBooleanProperty(GROUP_ACCESS);
    }

    public List<String> getGroupNames() {
        return getListProperty(GROUP_NAMES).orElseGet(ArrayList::new);
    }

    public boolean isProjectAccess() {
        return getBooleanProperty(PROJECT_ACCESS);
    }

    public List<String> getProjectKeys() {
        return getListProperty(PROJECT_KEYS).orElseGet(ArrayList::new);
    }

    @SuppressWarnings("PMD.AssignmentInOperand")
    protected <T> Optional<T> readValue(final String key, final TypeReference<T> reference) {
        final Object value;
        if (Objects.isNull(value = settings.get(key))) {
            return Optional.empty();
        }

        try {
            return Optional.ofNullable(mapper.readValue(value.toString(), reference));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the value as a JSON string, which readValue reverses; a serialization failure is
     * rethrown unchecked.
     */
    protected <T> void writeValue(final String key, final T value) {
        try {
            settings.put(key, mapper.writeValueAsString(value));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected PluginSettings getSettings() {
        return this.settings;
    }

    /**
     * True only when the stored value's string form equals ON, so a missing key gives false.
     */
    private Boolean getBooleanProperty(final String name) {
        return getStringProperty(name).filter(value -> Settings.ON.equals(value)).isPresent();
    }

    private Optional<String> getStringProperty(final String name) {
        return Optional.ofNullable(getSettings().get(name))
                .map(Object::toString);
    }

    /**
     * A value stored as a plain string yields empty rather than a one-item list; the elements are
     * cast without being checked.
     */
    @SuppressWarnings("unchecked")
    private Optional<List<String>> getListProperty(final String name) {
        return Optional.ofNullable(getSettings().get(name))
                .filter(List.class::isInstance)
                .map(List.class::cast);
    }
}
