/*
 * Lombok data holder wrapping a list of ActionsSearchResult, which starts empty, together with
 * four int counters named start, limit, size and totalSize.
 */
package com.brineren.confluence.documentActions.services.model;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class DocumentActionsSearchResult {

    private int start;
    private int limit;
    private int size;
    private int totalSize;
    private List<ActionsSearchResult> actionsSearchResults = new ArrayList<>();
}
