/*
 * Stand-in for the com.renvevio.pom.config settings library: only the members this project calls.
 */
package com.renvevio.pom.config.converter;

public class BooleanConverter implements Converter<Boolean> {

    @Override
    public Boolean convert(final String value) {
        return Boolean.valueOf(value);
    }
}
