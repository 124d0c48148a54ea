/*
 * Stand-in for the com.renvevio.pom.config settings library: only the members this project calls.
 */
package com.renvevio.pom.config;

import com.renvevio.pom.config.converter.Converter;

/**
 * A settings key: its name (the field's name), default and converter (null gives the string).
 */
public final class PropKey<T> {

    private final String name;

    private final String defaultValue;

    private final Converter<T> converter;

    PropKey(final String name, final String defaultValue, final Converter<T> converter) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.converter = converter;
    }

    public String getName() {
        return name;
    }

    String getDefaultValue() {
        return defaultValue;
    }

    Converter<T> getConverter() {
        return converter;
    }
}
