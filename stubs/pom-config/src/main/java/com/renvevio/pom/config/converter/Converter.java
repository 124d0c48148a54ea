/*
 * Stand-in for the com.renvevio.pom.config settings library: only the members this project calls.
 */
package com.renvevio.pom.config.converter;

/**
 * Turns a setting's string into its type.
 */
public interface Converter<T> {

    T convert(String value);
}
