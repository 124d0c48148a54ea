/*
 * Unchecked exception that the uploader throws after logging when a launch, execution or upload
 * step fails.
 */
package io.qameta.allure.ee.uploader;

/**
 * Upload specific exception.
 */
public class AllureUploadException extends RuntimeException {

    public AllureUploadException(final String message) {
        super(message);
    }

    public AllureUploadException(final String message, final Throwable e) {
        super(message, e);
    }

}
