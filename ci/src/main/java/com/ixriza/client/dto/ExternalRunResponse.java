/*
 * The server's answer naming the project, launch and job run ids of a job run.
 */
package com.ixriza.client.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ExternalRunResponse {

    private Long projectId;

    private Long launchId;

    private Long jobRunId;
}
