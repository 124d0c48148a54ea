/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.util;

import java.io.Serializable;

public final class Secret implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    private Secret(final String value) {
        this.value = value;
    }

    public static Secret fromString(final String value) {
        return new Secret(value);
    }

    public String getPlainText() {
        return value;
    }
}
