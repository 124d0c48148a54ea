/*
 * Stand-in for the com.renvevio.pom.config settings library: only the members this project calls.
 */
package com.renvevio.pom.config.converter;

public class IntegerConverter implements Converter<Integer> {

    @Override
    public Integer convert(final String value) {
        return Integer.valueOf(value.trim());
    }
}
