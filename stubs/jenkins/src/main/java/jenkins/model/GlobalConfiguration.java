/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package jenkins.model;

import hudson.ExtensionList;
import hudson.model.Descriptor;

/**
 * A section of the global configuration page, saved in its own XML file.
 */
public abstract class GlobalConfiguration extends Descriptor<GlobalConfiguration> {

    protected GlobalConfiguration() {
        super();
    }

    public static ExtensionList<GlobalConfiguration> all() {
        return Jenkins.get().getExtensionList(GlobalConfiguration.class);
    }
}
