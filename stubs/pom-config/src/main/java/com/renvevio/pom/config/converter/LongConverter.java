/*
 * Stand-in for the com.renvevio.pom.config settings library: only the members this project calls.
 */
package com.renvevio.pom.config.converter;

public class LongConverter implements Converter<Long> {

    @Override
    public Long convert(final String value) {
        return Long.valueOf(value.trim());
    }
}
