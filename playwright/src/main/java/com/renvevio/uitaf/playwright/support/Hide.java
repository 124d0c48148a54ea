/*
 * Package-private marker annotation, kept at runtime, for fields and methods.
 */
package com.renvevio.uitaf.playwright.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
@interface Hide {
}
