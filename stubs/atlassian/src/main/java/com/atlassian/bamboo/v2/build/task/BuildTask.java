/*
 * Stand-in for Bamboo: a plain stand-in with the members this project calls.
 */
package com.atlassian.bamboo.v2.build.task;

import com.atlassian.bamboo.v2.build.BuildContext;

public interface BuildTask {

    void init(BuildContext buildContext);

    BuildContext call() throws Exception;
}
