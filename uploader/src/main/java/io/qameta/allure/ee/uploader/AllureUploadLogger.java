/*
 * Writes log lines to standard output, each prefixed with a fixed tag and the calling thread's id.
 * Info and debug format their text the same way. Error also prints the exception's message and
 * full stack trace.
 */
package io.qameta.allure.ee.uploader;

/**
 * Default logger.
 */
public class AllureUploadLogger {

    public AllureUploadLogger() {
        // do nothing
    }

    public void info(final String message, final Object... args) {
        System.out.println(getMessage(message, args));
    }

    public void debug(final String message, final Object... args) {
        System.out.println(getMessage(message, args));
    }

    /**
     * The exception must not be null. If its message is null, the line ends with the text "null".
     */
    public void error(final String message, final Throwable exception) {
        System.out.println(getMessage("%s: %s", message, exception.getMessage()));
        exception.printStackTrace(System.out);
    }

    /**
     * The message always goes through String.format, even with no args, so a literal percent sign
     * must be written as %%. Example: info("done %d", 3) on thread 12 prints "[Allure] [12] done
     * 3".
     */
    private String getMessage(final String message, final Object... args) {
        final String messageDetails = String.format("[Allure] [%s]", Thread.currentThread().getId());
        final String messageData = String.format(message, args);
        return String.format("%s %s", messageDetails, messageData);
    }

}
