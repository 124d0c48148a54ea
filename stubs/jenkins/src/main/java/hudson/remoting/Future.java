/*
 * Stand-in for Jenkins remoting: a plain stand-in with the members this project calls.
 */
package hudson.remoting;

public interface Future<V> extends java.util.concurrent.Future<V> {
}
