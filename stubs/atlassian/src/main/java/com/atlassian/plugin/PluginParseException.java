/*
 * Stand-in for the Atlassian plugin framework: a plain stand-in with the members this project calls.
 */
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {

    public PluginParseException(final String message) {
        super(message);
    }
}
