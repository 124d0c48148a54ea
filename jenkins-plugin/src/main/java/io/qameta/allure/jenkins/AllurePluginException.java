package io.qameta.allure.jenkins;

/**
 * Unchecked exception for plugin errors, with an optional cause; requireServerConfig throws it
 * when no server matches.
 */
public class AllurePluginException extends RuntimeException {

    public AllurePluginException(final String message) {
        super(message);
    }

    public AllurePluginException(final String message, final Throwable e) {
        super(message, e);
    }

}
