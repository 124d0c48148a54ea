/*
 * Describes an execution by id, with its launch id, name, url and the Job it belongs to.
 */
package com.ixriza.client.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Execution {

    private Long id;

    private Long launchId;

    private String name;

    private String url;

    private Job job;
}
