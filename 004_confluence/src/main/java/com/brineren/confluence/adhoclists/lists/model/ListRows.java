/*
 * A Lombok-generated data holder that Jackson writes as one page of rendered rows, under the JSON
 * keys rows, next and hasMore.
 */
package com.brineren.confluence.adhoclists.lists.model;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.codehaus.jackson.annotate.JsonProperty;

@Data
@AllArgsConstructor
public class ListRows
{
    @JsonProperty("rows")
    private String rowsHtml;

    @JsonProperty("next")
    private Integer start;

    @JsonProperty("hasMore")
    private boolean hasMore;
}
