/*
 * Wraps an operation's outcome as a success flag, HTTP-style status code, error message and typed
 * payload, with Lombok generating chained getters and setters. success always records 200; error
 * copies the code and message from a failed Retrofit response and appends the error body text when
 * it can be read.
 */
package com.ixriza.ci;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;
import lombok.experimental.Accessors;

import okhttp3.ResponseBody;

import retrofit2.Response;

@Data
@Accessors(chain = true)
public class OperationResult<T> {

    private boolean successful;

    private String errorMessage;

    private int statusCode;

    private T data;

    public boolean isUnsuccessful() {
        return !this.isSuccessful();
    }

    /**
     * For Void operations; the data stays null.
     */
    public static OperationResult<Void> success() {
        return success(null);
    }

    public static <T> OperationResult<T> success(T data) {
        return new OperationResult<T>()
                .setSuccessful(true)
                .setStatusCode(200)
                .setData(data);
    }

    public static <T> OperationResult<T> error(Response<?> response) {
        var statusMessage = response.message();
        // For a 404 with message "Not Found" and body "no such run", the message becomes "Not
        // Found: no such run"; without a readable body it is just "Not Found". Reading with
        // string() consumes the error body.
        var message = getErrorBody(response.errorBody())
                .map(error -> String.format("%s: %s", statusMessage, error))
                .orElse(statusMessage);
        return status(response.code(), message);
    }

    private static <T> OperationResult<T> status(int statusCode, String message) {
        return new OperationResult<T>()
                .setSuccessful(false)
                .setErrorMessage(message)
                .setStatusCode(statusCode);
    }

    private static Optional<String> getErrorBody(ResponseBody body) {
        if (Objects.nonNull(body)) {
            try {
                return Optional.of(body.string());
            } catch (IOException e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
}
