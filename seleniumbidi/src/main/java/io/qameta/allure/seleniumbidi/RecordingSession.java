package io.qameta.allure.seleniumbidi;

/**
 * An active recording session.
 */
@FunctionalInterface
interface RecordingSession {

    /**
     * Ends the session.
     */
    void close();
}
