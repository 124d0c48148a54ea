package io.qameta.allure.jira.operation;

/**
 * A rejected settings field and the reason shown for it.
 */
public class ValidationError {

    private final String field;

    private final String message;

    public ValidationError(final String field, final String message) {
        this.field = field;
        this.message = message;
    }

    public String getField() {
        return field;
    }

    public String getMessage() {
        return message;
    }
}
