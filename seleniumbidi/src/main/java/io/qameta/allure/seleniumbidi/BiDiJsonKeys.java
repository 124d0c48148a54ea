package io.qameta.allure.seleniumbidi;

/**
 * JSON field names as they appear in WebDriver BiDi protocol messages.
 */
final class BiDiJsonKeys {

    /**
     * Values must match the BiDi field names exactly, including case.
     */
    static final String TYPE = "type";
    static final String VALUE = "value";
    static final String TEXT = "text";
    static final String EVENT = "event";
    static final String URL = "url";

    static final String REQUEST_ID = "requestId";
    static final String HEADERS = "headers";
    static final String HEADERS_SIZE = "headersSize";

    /**
     * Throws so even reflective instantiation fails; this class only holds constants.
     */
    private BiDiJsonKeys() {
        throw new IllegalStateException("Do not instance");
    }
}
