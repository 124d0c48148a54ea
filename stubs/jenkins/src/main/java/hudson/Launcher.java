/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson;

/**
 * Starts processes on the machine of a build.
 */
public class Launcher {
}
