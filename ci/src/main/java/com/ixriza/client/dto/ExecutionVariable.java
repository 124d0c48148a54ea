/*
 * A name and value pair; @Data gives value-based equals, so a Set of these keeps each distinct
 * pair once.
 */
package com.ixriza.client.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ExecutionVariable {

    private String name;

    private String value;
}
