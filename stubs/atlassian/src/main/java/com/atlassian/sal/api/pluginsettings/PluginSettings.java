/*
 * Stand-in for SAL: a plain stand-in with the members this project calls.
 */
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings kept in memory; a null value removes the key.
 */
public class PluginSettings {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(final String key) {
        return values.get(key);
    }

    public Object put(final String key, final Object value) {
        return value == null ? values.remove(key) : values.put(key, value);
    }
}
