/*
 * Stand-in for the Jenkins pipeline step API: a plain stand-in with the members this project calls.
 */
package org.jenkinsci.plugins.workflow.steps;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface StepContextParameter {
}
