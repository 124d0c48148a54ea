/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.utils.map;

/**
 * A typed key of an execution context.
 */
public final class Key<T> {

    private final Class<T> type;

    private Key(final Class<T> type) {
        this.type = type;
    }

    public static <T> Key<T> createKey(final Class<T> type) {
        return new Key<>(type);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Key && ((Key<?>) other).type.equals(type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
