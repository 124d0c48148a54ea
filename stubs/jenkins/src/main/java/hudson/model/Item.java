/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

import hudson.security.Permission;

public interface Item {

    Permission BUILD = new Permission("Item.BUILD");

    Permission CONFIGURE = new Permission("Item.CONFIGURE");

    /**
     * The stand-in has one user, who may do anything.
     */
    default boolean hasPermission(final Permission permission) {
        return true;
    }

    default void checkPermission(final Permission permission) {
        // everything is permitted
    }
}
