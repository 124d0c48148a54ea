/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.build;

import java.util.HashMap;
import java.util.Map;

public class BuildDefinition {

    private final Map<String, String> customConfiguration = new HashMap<>();

    public Map<String, String> getCustomConfiguration() {
        return customConfiguration;
    }
}
