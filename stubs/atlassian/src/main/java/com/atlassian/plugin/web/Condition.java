/*
 * Stand-in for the Atlassian plugin framework: a plain stand-in with the members this project calls.
 */
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

/**
 * Decides whether a web fragment is shown; init gets the module's parameters.
 */
public interface Condition {

    void init(Map<String, String> params) throws PluginParseException;

    boolean shouldDisplay(Map<String, Object> context);
}
