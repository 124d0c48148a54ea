/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.build.logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the entries of one build's log and prints them.
 */
public class BuildLogger {

    private final List<String> entries = new ArrayList<>();

    public synchronized void addBuildLogEntry(final String entry) {
        entries.add(entry);
        System.out.println(entry);
    }

    public synchronized void addErrorLogEntry(final String entry) {
        addBuildLogEntry("ERROR " + entry);
    }

    public void addErrorLogEntry(final String entry, final Throwable error) {
        addErrorLogEntry(entry + ": " + error);
    }
}
