/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.model;

public class CauseAction implements Action {

    private final Cause cause;

    public CauseAction(final Cause cause) {
        this.cause = cause;
    }

    @Override
    public String getIconFileName() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return cause.getShortDescription();
    }

    @Override
    public String getUrlName() {
        return null;
    }
}
