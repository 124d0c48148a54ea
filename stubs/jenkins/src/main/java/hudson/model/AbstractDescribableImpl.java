/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

/**
 * An object configured through its Descriptor.
 */
public abstract class AbstractDescribableImpl<T extends AbstractDescribableImpl<T>> {
}
