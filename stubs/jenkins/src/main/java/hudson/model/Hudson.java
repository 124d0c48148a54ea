/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

import java.io.File;

import jenkins.model.Jenkins;

public class Hudson extends Jenkins {

    public static final String RESOURCE_PATH = "/static/stand-in";

    public Hudson(final File rootDir, final String rootUrl) {
        super(rootDir, rootUrl);
    }

    public static Hudson getInstance() {
        return (Hudson) Jenkins.get();
    }
}
