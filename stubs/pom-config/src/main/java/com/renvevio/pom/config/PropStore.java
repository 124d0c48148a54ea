/*
 * Stand-in for the com.renvevio.pom.config settings library: only the members this project calls.
 */
package com.renvevio.pom.config;

public final class PropStore {

    private PropStore() {
    }

    /**
     * The JVM system property named as the key, or else the key's default, converted.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getProperty(final PropKey<T> key) {
        final String value = System.getProperty(key.getName(), key.getDefaultValue());
        return key.getConverter() == null ? (T) value : key.getConverter().convert(value);
    }
}
