/*
 * Pairs an operation's body with an optional error, both fixed at construction.
 */
package io.qameta.allure.jira.operation;

import java.util.Objects;

public class OperationResult<T, E> {

    private final T body;

    private final E error;

    public OperationResult(final T body, final E error) {
        this.body = body;
        this.error = error;
    }

    public T getBody() {
        return body;
    }

    public E getError() {
        return error;
    }

    /**
     * Only a non-null error marks failure; a null body alone does not.
     */
    public boolean isUnsuccessful() {
        return Objects.nonNull(error);
    }
}
