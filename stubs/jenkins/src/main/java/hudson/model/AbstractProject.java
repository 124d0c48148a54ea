/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

public class AbstractProject<P extends AbstractProject<?, ?>, R extends AbstractBuild<?, ?>> extends Job<P, R> {

    public AbstractProject(final ItemGroup<?> parent, final String name) {
        super(parent, name);
    }
}
