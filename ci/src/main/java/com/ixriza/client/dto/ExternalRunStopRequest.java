package com.ixriza.client.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ExternalRunStopRequest {

    private Long projectId;

    private String jobUid;

    private String jobRunUid;

    private Status status;

    /**
     * Constant names match com.ixriza.ci.JobRunStatus, which is mapped here by name.
     */
    public enum Status {
        FAILED, PASSED, CANCELLED, UNKNOWN
    }
}
