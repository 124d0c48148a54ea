/*
 * Stand-in for Jenkins security: a plain stand-in with the members this project calls.
 */
package hudson.security;

/**
 * Who acts; SYSTEM may do anything.
 */
public final class ACL {

    public static final ACL SYSTEM = new ACL("SYSTEM");

    private final String name;

    public ACL(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
