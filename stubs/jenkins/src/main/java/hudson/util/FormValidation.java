/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson.util;

/**
 * The answer of a form check: OK or an error, with a message.
 */
public final class FormValidation {

    public final Kind kind;

    private final String message;

    private FormValidation(final Kind kind, final String message) {
        this.kind = kind;
        this.message = message;
    }

    public static FormValidation ok() {
        return new FormValidation(Kind.OK, null);
    }

    public static FormValidation ok(final String format, final Object... args) {
        return new FormValidation(Kind.OK, String.format(format, args));
    }

    public static FormValidation error(final String message) {
        return new FormValidation(Kind.ERROR, message);
    }

    public static FormValidation error(final Throwable cause, final String message) {
        return new FormValidation(Kind.ERROR, message + ": " + cause.getMessage());
    }

    public String getMessage() {
        return message;
    }

    public enum Kind {
        OK, ERROR
    }
}
