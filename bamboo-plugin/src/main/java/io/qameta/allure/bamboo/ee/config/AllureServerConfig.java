/*
 * Reads the Allure server upload settings of a plan from its custom configuration map through the
 * typed lookups of BaseConfig, giving a default or null where a key is missing. The endpoint
 * passes through AllureServerUtils.stripSlash, and launch tags are split from one comma-separated
 * string.
 */
package io.qameta.allure.bamboo.ee.config;

import com.atlassian.bamboo.build.BuildDefinition;

import io.qameta.allure.bamboo.ee.AllureConstants;
import io.qameta.allure.bamboo.ee.util.AllureServerUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AllureServerConfig extends BaseConfig implements Serializable {

    /**
     * Keys under which the plan stores these settings; AllureServerConfigurator validates and
     * defaults entries under the same keys, so both sides must stay in step.
     */
    protected static final String ALLURE_UPLOAD_ENABLED = "custom.allure.upload.enabled";
    protected static final String ALLURE_SERVER_ENDPOINT = "custom.allure.server.endpoint";
    protected static final String ALLURE_SERVER_TOKEN = "custom.allure.server.token";
    protected static final String ALLURE_PROJECT_ID = "custom.allure.project.id";
    protected static final String ALLURE_LAUNCH_NAME = "custom.allure.launch.name";
    protected static final String ALLURE_LAUNCH_TAGS = "custom.allure.launch.tags";

    public AllureServerConfig(final BuildDefinition build) {
        super(build);
    }

    public String getEndpoint() {
        return getStringProperty(ALLURE_SERVER_ENDPOINT).map(AllureServerUtils::stripSlash).orElse(null);
    }

    public String getToken() {
        return getStringProperty(ALLURE_SERVER_TOKEN).orElse(null);
    }

    /**
     * A missing key counts as disabled, and any stored value other than "true" (ignoring case)
     * also gives false, per Boolean.parseBoolean.
     */
    public boolean isEnabled() {
        return getBooleanProperty(ALLURE_UPLOAD_ENABLED).orElse(false);
    }

    public boolean isDisabled() {
        return !isEnabled();
    }

    /**
     * Null when the key is missing or the value is not all digits, such as "-5" or "12a".
     */
    public Long getProjectId() {
        return getLongProperty(ALLURE_PROJECT_ID).orElse(null);
    }

    public String getLaunchName() {
        return getStringProperty(ALLURE_LAUNCH_NAME).orElse(AllureConstants.DEFAULT_ALLURE_LAUNCH_NAME);
    }

    public List<String> getLaunchTags() {
        final Optional<String> tags = getStringProperty(ALLURE_LAUNCH_TAGS);
        // Splits on commas, trims each piece and drops blank ones, so " smoke, ,api " gives
        // [smoke, api]; a missing key gives a new empty mutable list.
        return tags.map(s -> Arrays.stream(s.split(","))
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .collect(Collectors.toList()))
                .orElseGet(ArrayList::new);
    }

    public int getThreadsCount() {
        return getIntegerProperty("").orElse(2);
    }

    public int getBatchSize() {
        return getIntegerProperty("").orElse(25);
    }

    public int getProcessInterval() {
        return getIntegerProperty("").orElse(2);
    }

    public int getIndexInterval() {
        return getIntegerProperty("").orElse(1);
    }

    public int getDelayInterval() {
        return getIntegerProperty("").orElse(2);
    }

    public int getMaxDepth() {
        return getIntegerProperty("").orElse(1);
    }
}
