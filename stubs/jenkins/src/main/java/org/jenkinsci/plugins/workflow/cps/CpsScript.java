/*
 * Stand-in for the Jenkins pipeline CPS engine: a plain stand-in with the members this project calls.
 */
package org.jenkinsci.plugins.workflow.cps;

import groovy.lang.Script;

/**
 * A running pipeline script.
 */
public abstract class CpsScript extends Script {
}
