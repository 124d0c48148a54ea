/*
 * Stand-in for the com.renvevio.pom.config settings library: only the members this project calls.
 */
package com.renvevio.pom.config;

import com.renvevio.pom.config.converter.ConverterClass;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class PropsUtils {

    private PropsUtils() {
    }

    /**
     * Fills each static PropKey field of the class from its @Property and @ConverterClass.
     */
    public static void init(final Class<? extends PropClass> type) {
        for (Field field : type.getDeclaredFields()) {
            final Property property = field.getAnnotation(Property.class);
            if (property == null || field.getType() != PropKey.class || !Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            final ConverterClass converter = field.getAnnotation(ConverterClass.class);
            try {
                field.set(null, new PropKey<>(field.getName(), property.defaultValue(),
                        converter == null ? null : converter.value().getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't set up the key " + field.getName(), e);
            }
        }
    }
}
