/*
 * Unchecked exception thrown when starting or stopping an Allure job run fails, optionally
 * wrapping the underlying cause.
 */
package io.qameta.allure.bamboo.ee;

/**
 * Plugin exception.
 */
public class AllurePluginException extends RuntimeException {

    public AllurePluginException(final String message) {
        super(message);
    }

    public AllurePluginException(final String message, final Throwable e) {
        super(message, e);
    }
}
