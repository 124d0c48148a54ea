/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.variable.VariableContext;

import java.io.File;

public interface CommonContext {

    BuildDefinition getBuildDefinition();

    VariableContext getVariableContext();

    File getWorkingDirectory();
}
