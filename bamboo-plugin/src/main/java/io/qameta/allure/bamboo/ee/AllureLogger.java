/*
 * Sends each message to an SLF4J logger and, when one is given, to a Bamboo build log, prefixing
 * it with "[Allure]" and the current thread id. Messages are String.format patterns, so a literal
 * percent sign must be written as %%. Warnings and errors go to the build's error log. Debug
 * output is dropped entirely unless enabled at construction.
 */
package io.qameta.allure.bamboo.ee;

import com.atlassian.bamboo.build.logger.BuildLogger;

import org.slf4j.Logger;

/**
 * Logger.
 */
public class AllureLogger {

    private final Logger defaultLogger;

    /**
     * May be null, in which case only the SLF4J logger receives messages.
     */
    private final BuildLogger logger;

    private final boolean debugEnabled;

    public AllureLogger(final Logger defaultLogger,
                        final BuildLogger logger,
                        final boolean debugEnabled) {
        this.defaultLogger = defaultLogger;
        this.logger = logger;
        this.debugEnabled = debugEnabled;
    }

    public void info(final String message, final Object... args) {
        if (this.logger != null) {
            this.logger.addBuildLogEntry(getMessage(message, args));
        }
        defaultLogger.info(getMessage(message, args));
    }

    public void debug(final String message, final Object... args) {
        if (!debugEnabled) {
            return;
        }

        if (this.logger != null) {
            this.logger.addBuildLogEntry(getMessage(message, args));
        }
        // Even with debug enabled here, the SLF4J logger still applies its own level to this call.
        defaultLogger.debug(getMessage(message, args));
    }

    public void warn(final String message, final Object... args) {
        if (this.logger != null) {
            this.logger.addErrorLogEntry(getMessage(message, args));
        }
        defaultLogger.warn(getMessage(message, args));
    }

    public void error(final String message, final Throwable exception) {
        if (this.logger != null) {
            // The exception's message is the only format argument, so a %s in the text shows it,
            // or "null" if it has none. A null exception fails here.
            this.logger.addErrorLogEntry(getMessage(message, exception.getMessage()), exception);
        }
        defaultLogger.error(getMessage(message, exception.getMessage()), exception);
    }

    private String getMessage(final String message, final Object... args) {
        // The thread id lets lines from concurrent builds be told apart, e.g. "[Allure] [42] Job
        // run [...] started...".
        final String messageDetails = String.format("[Allure] [%s]", Thread.currentThread().getId());
        final String messageData = String.format(message, args);
        return String.format("%s %s", messageDetails, messageData);
    }
}
