/*
 * Holds an account's username as a chainable Lombok bean.
 */
package com.ixriza.client.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Account {

    private String username;
}
