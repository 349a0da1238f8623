package com.brineren.confluence.readack.model;

import java.util.LinkedHashMap;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Page and order of a lookup of read confirmation records: a limit of 0 or less means no limit,
 * and the order maps column names to ASC or DESC, in insertion order.
 */
@Getter
@AllArgsConstructor
public class ReadAckSearchFilter {
    private final int limit;
    private final int offset;
    private final LinkedHashMap<String, String> orderBy;
}
