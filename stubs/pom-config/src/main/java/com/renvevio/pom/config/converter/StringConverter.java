/*
 * Stand-in for the com.renvevio.pom.config settings library: only the members this project calls.
 */
package com.renvevio.pom.config.converter;

public class StringConverter implements Converter<String> {

    @Override
    public String convert(final String value) {
        return value;
    }
}
