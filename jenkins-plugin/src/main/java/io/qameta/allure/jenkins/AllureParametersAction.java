/*
 * Holds the extra, undeclared parameters of an Allure-triggered run apart from the build's
 * ordinary ParametersAction. The nested contributor copies each stored parameter into every build
 * environment with putIfAbsent, so a variable already in the environment keeps its value.
 */
package io.qameta.allure.jenkins;

import hudson.EnvVars;
import hudson.Extension;
import hudson.model.EnvironmentContributor;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class AllureParametersAction extends ParametersAction {

    private final List<ParameterValue> parameters;

    public AllureParametersAction(final Collection<ParameterValue> parameters) {
        this(new ArrayList<>(parameters));
    }

    public AllureParametersAction(final List<ParameterValue> parameters) {
        // The superclass gets an empty array; the values live in this class's own list, which the
        // getParameters and getParameter overrides read.
        super(new ParameterValue[0]);
        this.parameters = parameters;
    }

    @Override
    public String getDisplayName() {
        return "Allure Parameters";
    }

    @Override
    public String getUrlName() {
        return "allure-parameters";
    }

    public List<ParameterValue> getParameters() {
        return Collections.unmodifiableList(parameters);
    }

    public ParameterValue getParameter(final String name) {
        for (ParameterValue parameter : this.parameters) {
            // Null entries are skipped and the first parameter with a matching name wins.
            if (parameter != null && parameter.getName().equals(name)) {
                return parameter;
            }
        }
        return null;
    }

    @Extension
    public static final class AllureEnvironmentContributor extends EnvironmentContributor {

        @Override
        public void buildEnvironmentFor(final Run r, @Nonnull final EnvVars env,
                                        @Nonnull final TaskListener listener) throws IOException, InterruptedException {
            r.getActions(AllureParametersAction.class).forEach(
                    parameters -> parameters.getParameters().forEach(p -> env.putIfAbsent(p.getName(), String.valueOf(p.getValue())))
            );
            super.buildEnvironmentFor(r, env, listener);
        }
    }
}
