/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.plan.PlanResultKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One build logger per result key.
 */
public class BuildLoggerManager {

    private final Map<String, BuildLogger> loggers = new ConcurrentHashMap<>();

    public BuildLogger getLogger(final PlanResultKey key) {
        return loggers.computeIfAbsent(key.getKey(), k -> new BuildLogger());
    }
}
