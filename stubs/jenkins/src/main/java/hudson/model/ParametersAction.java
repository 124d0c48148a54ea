/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The parameter values of a build.
 */
public class ParametersAction implements Action, Iterable<ParameterValue> {

    private final List<ParameterValue> values;

    public ParametersAction(final List<ParameterValue> values) {
        this.values = new ArrayList<>(values);
    }

    public ParametersAction(final ParameterValue... values) {
        this(Arrays.asList(values));
    }

    /**
     * The stored list itself, mutable and unfiltered; Jenkins returns an unmodifiable list of
     * declared parameters only.
     */
    public List<ParameterValue> getParameters() {
        return values;
    }

    @Override
    public Iterator<ParameterValue> iterator() {
        return getParameters().iterator();
    }

    @Override
    public String getIconFileName() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Parameters";
    }

    @Override
    public String getUrlName() {
        return "parameters";
    }
}
