/*
 * A test case as found by the RQL search: its id and full name.
 */
package com.ixriza.client.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TestCase {

    private Long id;

    private String fullName;
}
