/*
 * Lists the final states a job run is stopped with; Jackson writes each as its lower-case value,
 * while AllureOperationsV2 converts by constant name.
 */
package com.ixriza.ci;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

public enum JobRunStatus implements Serializable {

    FAILED("failed"),
    PASSED("passed"),
    CANCELLED("cancelled"),
    UNKNOWN("unknown");

    private static final long serialVersionUID = 1L;

    private final String value;

    JobRunStatus(final String value) {
        this.value = value;
    }

    @JsonValue
    public String value() {
        return value;
    }
}
