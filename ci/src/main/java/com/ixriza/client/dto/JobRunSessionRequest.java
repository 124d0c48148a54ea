/*
 * Request body for opening an upload session on a job run. It carries the run's server id and its
 * job and job-run uids, plus environment entries as key-value pairs.
 */
package com.ixriza.client.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class JobRunSessionRequest {

    private Long projectId;

    private Long jobRunId;

    private String jobUid;

    private String jobRunUid;

    private List<SessionVariable> environment;
}
