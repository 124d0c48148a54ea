/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.ww2.actions.build.admin.create;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The fields of a plan's or a job's configuration form.
 */
public class BuildConfiguration {

    private final Map<String, Object> properties = new HashMap<>();

    public Object getProperty(final String key) {
        return properties.get(key);
    }

    public void setProperty(final String key, final Object value) {
        properties.put(key, value);
    }

    public String getString(final String key) {
        return Objects.toString(properties.get(key), null);
    }

    public boolean getBoolean(final String key) {
        return Boolean.parseBoolean(getString(key));
    }
}
