/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package jenkins;

import hudson.FilePath;

public abstract class MasterToSlaveFileCallable<T> implements FilePath.FileCallable<T> {

    private static final long serialVersionUID = 1L;
}
