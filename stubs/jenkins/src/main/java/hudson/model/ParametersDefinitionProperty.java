/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ParametersDefinitionProperty {

    private final List<ParameterDefinition> definitions;

    public ParametersDefinitionProperty(final ParameterDefinition... definitions) {
        this.definitions = Arrays.asList(definitions);
    }

    public List<ParameterDefinition> getParameterDefinitions() {
        return definitions;
    }

    public List<String> getParameterDefinitionNames() {
        return definitions.stream().map(ParameterDefinition::getName).collect(Collectors.toList());
    }
}
