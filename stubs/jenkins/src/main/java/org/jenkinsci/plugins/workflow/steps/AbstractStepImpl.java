/*
 * Stand-in for the Jenkins pipeline step API: a plain stand-in with the members this project calls.
 */
package org.jenkinsci.plugins.workflow.steps;

import com.google.inject.Inject;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * A pipeline step. start creates its execution from its descriptor (a nested class), hands it the
 * step in its @Inject field and the context's values in its @StepContextParameter fields, and
 * starts it.
 */
public abstract class AbstractStepImpl implements Serializable {

    private static final long serialVersionUID = 1L;

    public StepExecution start(final StepContext context) throws Exception {
        final StepExecution execution = newExecution();
        execution.setContext(context);
        for (Class<?> type = execution.getClass(); type != StepExecution.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Inject.class) && field.getType().isInstance(this)) {
                    field.setAccessible(true);
                    field.set(execution, this);
                } else if (field.isAnnotationPresent(StepContextParameter.class)) {
                    field.setAccessible(true);
                    field.set(execution, context.get(field.getType()));
                }
            }
        }
        execution.start();
        return execution;
    }

    private StepExecution newExecution() throws ReflectiveOperationException {
        for (Class<?> nested : getClass().getDeclaredClasses()) {
            if (AbstractStepDescriptorImpl.class.isAssignableFrom(nested)) {
                final AbstractStepDescriptorImpl descriptor =
                        (AbstractStepDescriptorImpl) nested.getDeclaredConstructor().newInstance();
                final Constructor<? extends StepExecution> constructor =
                        descriptor.getExecutionType().getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
        }
        throw new IllegalStateException("No descriptor in " + getClass().getName());
    }
}
