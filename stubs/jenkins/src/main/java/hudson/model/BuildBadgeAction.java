/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

/**
 * An action shown as a badge beside a build.
 */
public interface BuildBadgeAction extends Action {
}
