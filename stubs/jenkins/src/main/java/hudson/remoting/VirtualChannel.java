/*
 * Stand-in for Jenkins remoting: a plain stand-in with the members this project calls.
 */
package hudson.remoting;

/**
 * The channel to the machine a file lives on; here every file is local.
 */
public interface VirtualChannel {
}
