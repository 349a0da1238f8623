/*
 * Aggregate workflow-history and upgrade statistics across spaces, plus the pagination window they
 * were computed for, returned as a Swagger-documented Jackson body. Unlike the sibling task
 * models, it carries no JAXB annotations.
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * Both Jackson generations are told to use the private fields directly, so serialization gives the
 * same result whichever mapper the REST layer uses.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
@ApiModel(description = "These are the workflow related statistics of the spaces that have or have had workflows.")
@Data
public class RestUpgradeMetadata {

    @ApiModelProperty(value = "the total number of pages with workflows history", example = "3")
    private Long totalPagesWithHistory;

    @ApiModelProperty(value = "the total number of spaces with workflow history", example = "2")
    private Long totalSpacesWithHistory;

    @ApiModelProperty(value = "total spaces", example = "2")
    private Long totalSpaces;

    /**
     * Double because a median can be fractional: spaces with 1 and 2 pages give (1 + 2) / 2 = 1.5.
     */
    @ApiModelProperty(value = "the median number of pages with workflow per space", example = "1.5")
    private Double medianPagesWithWorkflowPerSpace;

    @ApiModelProperty(value = "the largest amount of pages with workflow per space", example = "2")
    private Long highestNumPagesWithWorkflowPerSpace;

    @ApiModelProperty(value = "total spaces checked for the upgrade", example = "2")
    private Long totalSpacesChecked;

    @ApiModelProperty(value = "total spaces upgraded for the upgrade", example = "2")
    private Long totalSpacesUpgraded;

    @ApiModelProperty(value = "latest timestamp of a space upgraded", example = "2")
    private Long latestSpaceUpgraded;

    @ApiModelProperty(value = "total document activity entries", example = "3")
    private Long totalDocActivityEntries;

    @ApiModelProperty(value = "total spaces that need upgrade", example = "3")
    private Long totalSpacesNeedUpgrade;

    /**
     * start, limit and hasMore are primitives, so an unset instance reports 0, 0 and false rather
     * than null. The Long statistics above stay null until they are set.
     */
    @ApiModelProperty(value = "start at index, by default: 0", example = "0")
    private int start;

    @ApiModelProperty(value = "limit the number of spaces retrieved, by default: 100", example = "100")
    private int limit;

    @ApiModelProperty(value = "quickly determine if there are more spaces to show for the pagination", example = "true")
    private boolean hasMore;
}
