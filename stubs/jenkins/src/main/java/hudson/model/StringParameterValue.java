/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

public class StringParameterValue extends ParameterValue {

    private static final long serialVersionUID = 1L;

    private final String value;

    public StringParameterValue(final String name, final String value, final String description) {
        super(name);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
