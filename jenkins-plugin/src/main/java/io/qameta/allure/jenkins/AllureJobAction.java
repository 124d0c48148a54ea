/*
 * Adds an "allure-ee" action to every job so that a POST request can queue a build. doBuild checks
 * Build permission and takes each declared parameter's value from the request, or its default when
 * the request lacks it. It turns every other request parameter into a string parameter. The job is
 * then queued with an AllureCause, all the values together, and an AllureParametersAction that
 * holds only the extra ones. AllureRunBuildActionFactory attaches a new instance of the action to
 * each Job.
 */
package io.qameta.allure.jenkins;

import hudson.Extension;
import hudson.model.Action;
import hudson.model.Cause;
import hudson.model.CauseAction;
import hudson.model.Hudson;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.ParameterDefinition;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.Queue;
import hudson.model.StringParameterValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import jenkins.model.TransientActionFactory;

import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.interceptor.RequirePOST;

public class AllureJobAction implements Action {

    @Override
    public String getIconFileName() {
        // A null icon keeps the action out of the job's side panel while its URL still works.
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Allure Job Actions";
    }

    @Override
    public String getUrlName() {
        return "allure-ee";
    }

    @RequirePOST
    public void doBuild(final StaplerRequest request, final StaplerResponse response) throws IOException {
        final Job<?, ?> job = request.findAncestorObject(Job.class);
        // Throws if the user lacks Build permission, before anything is queued.
        job.checkPermission(Item.BUILD);

        // A job with no parameters gets an empty definition, so only request parameters reach the
        // build.
        final ParametersDefinitionProperty parametersDefinition = getParametersDefinition(job);

        final List<ParameterDefinition> definitions = parametersDefinition.getParameterDefinitions();

        final List<ParameterValue> jobParameters = new ArrayList<>();
        definitions.forEach(definition -> {
            // A declared parameter present in the request is parsed by its own definition;
            // otherwise its default value is used.
            final ParameterValue value = request.hasParameter(definition.getName())
                    ? definition.createValue(request) : definition.getDefaultParameterValue();
            jobParameters.add(value);
        });

        final List<ParameterValue> additionalParameters = new ArrayList<>();
        final Map<String, ParameterValue> requestParameterMap = getRequestParameterMap(request);
        requestParameterMap.forEach((name, value) -> {
            // Declared names are skipped here because jobParameters already holds their values.
            if (!parametersDefinition.getParameterDefinitionNames().contains(name)) {
                additionalParameters.add(value);
            }
        });

        final List<ParameterValue> all = new ArrayList<>();
        all.addAll(jobParameters);
        all.addAll(additionalParameters);

        // Queued with a quiet period of 0; the job is cast to Queue.Task to be scheduled.
        Hudson.getInstance().getQueue().schedule((Queue.Task) job, 0,
                new CauseAction(new AllureCause()),
                new ParametersAction(all),
                new AllureParametersAction(additionalParameters)
        );
    }

    private ParametersDefinitionProperty getParametersDefinition(final Job<?, ?> job) {
        return Optional.ofNullable(job.getProperty(ParametersDefinitionProperty.class))
                .orElseGet(() -> new ParametersDefinitionProperty(new ParameterDefinition[0]));
    }

    public Map<String, ParameterValue> getRequestParameterMap(final StaplerRequest request) {
        final Map<String, ParameterValue> result = new HashMap<>();
        // Every request parameter, declared or not, becomes a StringParameterValue with an empty
        // description. Only the first value is kept, so "?env=a&env=b" gives env=a.
        Collections.list(request.getParameterNames()).stream().forEach(parameterName -> {
            final String name = parameterName.toString();
            final String[] values = request.getParameterValues(name);
            // A parameter with no values maps to a null value.
            final String value = values.length == 0 ? null : values[0];
            result.put(name, new StringParameterValue(name, value, ""));
        });
        return result;
    }

    public static final class AllureCause extends Cause {
        @Override
        public String getShortDescription() {
            return "Job started from Allure EE";
        }
    }

    @Extension
    public static final class AllureRunBuildActionFactory extends TransientActionFactory<Job> {

        @Override
        public Class<Job> type() {
            return Job.class;
        }

        @Nonnull
        @Override
        public Collection<? extends Action> createFor(@Nonnull final Job target) {
            // Each job gets a new, stateless instance.
            return Collections.singleton(new AllureJobAction());
        }
    }

}
