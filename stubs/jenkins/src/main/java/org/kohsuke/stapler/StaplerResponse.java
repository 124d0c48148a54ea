/*
 * Stand-in for Stapler: a plain stand-in with the members this project calls.
 */
package org.kohsuke.stapler;

/**
 * The answer to a web request; the project only passes it on.
 */
public interface StaplerResponse {
}
