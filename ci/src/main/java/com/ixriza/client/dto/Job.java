/*
 * Describes a job by server id, project, name, external id, url and type, with chainable
 * accessors.
 */
package com.ixriza.client.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Job {

    private Long id;

    private Long projectId;

    private String name;

    private String externalId;

    private String url;

    private String type;
}
