/*
 * One page of a paged answer: its index, the total page count and its items. The content field
 * starts as an empty list, so a Page built without items is empty rather than null.
 */
package com.ixriza.client.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Page<T> {

    private int number;

    private int totalPages;

    private List<T> content = new ArrayList<>();
}
