/*
 * Carries the project, name and tag list for creating a launch, with chainable accessors.
 */
package com.ixriza.client.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateLaunchEvent {

    private Long projectId;

    private String name;

    private List<String> tags;
}
