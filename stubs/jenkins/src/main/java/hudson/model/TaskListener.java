/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

import java.io.PrintStream;

/**
 * Where a build writes its log.
 */
public interface TaskListener {

    PrintStream getLogger();
}
