/*
 * A test plan entry: a test case id and a selector string, such as a full test method name.
 */
package com.ixriza.client.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TestCaseInfo {

    private Long id;

    private String selector;
}
