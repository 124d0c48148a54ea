/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

import org.kohsuke.stapler.StaplerRequest;

/**
 * A job's string parameter with its default.
 */
public class ParameterDefinition {

    private final String name;

    private final String defaultValue;

    public ParameterDefinition(final String name, final String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public ParameterValue createValue(final StaplerRequest request) {
        return new StringParameterValue(name, request.getParameter(name), "");
    }

    public ParameterValue getDefaultParameterValue() {
        return new StringParameterValue(name, defaultValue, "");
    }
}
