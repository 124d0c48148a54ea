/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.utils.map.Key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExecutionContext {

    private final Map<Key<?>, Object> values = new ConcurrentHashMap<>();

    public <T> void putIfAbsent(final Key<T> key, final T value) {
        values.putIfAbsent(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(final Key<T> key) {
        return (T) values.get(key);
    }
}
