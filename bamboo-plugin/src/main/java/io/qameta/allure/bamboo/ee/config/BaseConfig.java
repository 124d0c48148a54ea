/*
 * Wraps a string map of settings and offers typed lookups returning Optional, on which subclasses
 * build their getters with their own defaults.
 */
package io.qameta.allure.bamboo.ee.config;

import com.atlassian.bamboo.build.BuildDefinition;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class BaseConfig {

    /**
     * Holds the map reference passed in, so every getter reads the entries present at the time of
     * the call.
     */
    private final Map<String, String> context;

    public BaseConfig(final BuildDefinition build) {
        this(build.getCustomConfiguration());
    }

    public BaseConfig(final Map<String, String> context) {
        this.context = context;
    }

    protected Optional<String> getStringProperty(final String name) {
        return Optional.ofNullable(context.get(name));
    }

    protected Optional<Boolean> getBooleanProperty(final String name) {
        // Any value other than "true" (ignoring case) parses to false rather than empty.
        return Optional.ofNullable(context.get(name))
                .map(Boolean::parseBoolean);
    }

    /**
     * Numeric means digits only, per StringUtils.isNumeric, so a sign or spaces give empty; a
     * digit string too long for an int, such as "99999999999", still throws NumberFormatException.
     */
    protected Optional<Integer> getIntegerProperty(final String name) {
        return Optional.ofNullable(context.get(name))
                .filter(StringUtils::isNumeric)
                .map(Integer::parseInt);
    }

    protected Optional<Long> getLongProperty(final String name) {
        return Optional.ofNullable(context.get(name))
                .filter(StringUtils::isNumeric)
                .map(Long::parseLong);
    }
}
