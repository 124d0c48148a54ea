/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson;

/**
 * Base of a plugin's main class.
 */
public class Plugin {
}
