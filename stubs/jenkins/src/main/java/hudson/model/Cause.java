/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

public abstract class Cause {

    public abstract String getShortDescription();
}
