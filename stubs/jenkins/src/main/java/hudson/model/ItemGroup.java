/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

/**
 * Something that holds items: Jenkins itself, a folder, a multibranch project.
 */
public interface ItemGroup<T> {

    String getDisplayName();
}
