/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package jenkins.model;

import hudson.model.Action;

import java.util.Collection;

/**
 * Adds actions to every object of a type.
 */
public abstract class TransientActionFactory<T> {

    public abstract Class<T> type();

    public abstract Collection<? extends Action> createFor(T target);
}
