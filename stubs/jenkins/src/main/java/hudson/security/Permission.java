/*
 * Stand-in for Jenkins security: a plain stand-in with the members this project calls.
 */
package hudson.security;

public final class Permission {

    private final String name;

    public Permission(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
