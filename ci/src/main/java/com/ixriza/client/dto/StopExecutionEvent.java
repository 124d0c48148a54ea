/*
 * Marks an execution's stop by its id and a timestamp.
 */
package com.ixriza.client.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class StopExecutionEvent {

    private Long executionId;

    private Long timestamp;
}
