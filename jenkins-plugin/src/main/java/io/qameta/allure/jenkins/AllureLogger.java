/*
 * Writes plugin messages to a build's task listener, each prefixed with "[Allure]" and the current
 * thread id. Debug messages are printed only when debug is enabled. The environment-based
 * constructor enables it from ALLURE_DEBUG parsed with BooleanUtils.toBoolean, so values such as
 * "true", "yes" or "on" turn it on.
 */
package io.qameta.allure.jenkins;

import hudson.EnvVars;
import hudson.model.TaskListener;

import java.util.Optional;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class AllureLogger {

    private final boolean debugEnabled;
    private final TaskListener listener;

    public AllureLogger(final TaskListener listener, final EnvVars env) {
        this(
                listener,
                Optional.ofNullable(env.get(AllurePlugin.Environment.AS_DEBUG))
                        .map(BooleanUtils::toBoolean)
                        .orElse(false)
        );
    }

    public AllureLogger(final TaskListener listener, final boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
        this.listener = listener;
    }

    public void info(final String message, final Object... args) {
        listener.getLogger().println(getMessage(message, args));
    }

    public void debug(final String message, final Object... args) {
        if (debugEnabled) {
            listener.getLogger().println(getMessage(message, args));
        }
    }

    public void error(final String message, final Throwable exception) {
        error(
                String.format("%s: %s", message, exception.getMessage()),
                ExceptionUtils.getStackTrace(exception)
        );
    }

    public void error(final String message, final String trace) {
        // The message is passed as an argument to "%s" so that percent signs in it are not read as
        // format specifiers.
        listener.getLogger().println(getMessage("%s", message));
        listener.getLogger().println(trace);
    }

    private String getMessage(final String message, final Object... args) {
        final String messageDetails = String.format("[Allure] [%s]", Thread.currentThread().getId());
        // The message is a format string; for example, info("sent %d", 3) on thread 42 prints
        // "[Allure] [42] sent 3".
        final String messageData = String.format(message, args);
        return String.format("%s %s", messageDetails, messageData);
    }
}
