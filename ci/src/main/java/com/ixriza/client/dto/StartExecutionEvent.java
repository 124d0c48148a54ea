/*
 * Data for an execution's start: the execution, launch and job ids, its name, url and external id,
 * a timestamp, and a set of name-value variables.
 */
package com.ixriza.client.dto;

import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class StartExecutionEvent {

    private Long executionId;

    private Long launchId;

    private Long jobId;

    private String name;

    private String url;

    private String externalId;

    private Long timestamp;

    private Set<ExecutionVariable> variables;
}
