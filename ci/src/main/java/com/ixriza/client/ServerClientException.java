package com.ixriza.client;

/**
 * A failed call to the server: an unsuccessful answer or a transport failure.
 */
public class ServerClientException extends RuntimeException {

    public ServerClientException(final String message) {
        super(message);
    }

    public ServerClientException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
