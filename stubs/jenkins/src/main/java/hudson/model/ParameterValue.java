/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

import java.io.Serializable;

public abstract class ParameterValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    protected ParameterValue(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract Object getValue();
}
