/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.tasks;

import hudson.model.AbstractProject;
import hudson.model.Descriptor;

public abstract class BuildWrapperDescriptor extends Descriptor<BuildWrapper> {

    protected BuildWrapperDescriptor(final Class<? extends BuildWrapper> type) {
        super(type);
    }

    public abstract boolean isApplicable(AbstractProject<?, ?> item);
}
