/*
 * Field annotation kept at runtime, with a required string value and an optional impl class that
 * defaults to Void.class.
 */
package com.renvevio.uitaf.playwright.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FieldName {
  String value();
  Class<?> impl() default Void.class;
}
