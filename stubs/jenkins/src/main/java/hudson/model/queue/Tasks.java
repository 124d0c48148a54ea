/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model.queue;

import hudson.model.Queue;
import hudson.security.ACL;

public final class Tasks {

    private Tasks() {
    }

    public static ACL getAuthenticationOf(final Queue.Task task) {
        return ACL.SYSTEM;
    }
}
