/*
 * Method annotation read by RetryListener; the default value 0 means TEST_DEFAULT_RETRY applies
 * instead.
 */
package com.renvevio.uitaf.playwright.testng;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Retry {
  int value() default 0;
}
