package io.qameta.allure.jenkins;

import java.io.Serializable;

import org.jenkinsci.plugins.workflow.cps.CpsScript;

/**
 * The value of the allureServer global variable of a pipeline script.
 */
public class AllureServer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient CpsScript script;

    public AllureServer(final CpsScript script) {
        this.script = script;
    }
}
