/*
 * Stand-in for the Jenkins pipeline CPS engine: a plain stand-in with the members this project calls.
 */
package org.jenkinsci.plugins.workflow.cps;

/**
 * A variable that every pipeline script sees.
 */
public abstract class GlobalVariable {

    public abstract String getName();

    public abstract Object getValue(CpsScript script) throws Exception;
}
