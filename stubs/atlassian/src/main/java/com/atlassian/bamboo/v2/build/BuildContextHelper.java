/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.v2.build;

import java.io.File;

public final class BuildContextHelper {

    private BuildContextHelper() {
    }

    public static File getBuildWorkingDirectory(final CommonContext context) {
        return context.getWorkingDirectory();
    }
}
