/*
 * Response view of one space's upgrade state, built from the SpaceUpgrade domain object. It
 * carries the space's name, key and link, page counts, the needs-upgrade flag and its pre-check
 * task, and fields are serialized directly.
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import com.brineren.confluence.documentActivity.upgrade.entity.domain.SpaceUpgrade;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * This class represents a POJO for space upgrade representation object.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
@ApiModel(description = "This is the specification of the space with the data about the workflows and the pages.")
@Data
public class RestSpaceUpgrade {
    @ApiModelProperty(value = "space name", example = "demo space name", dataType = "String")
    private String name;

    @ApiModelProperty(value = "space key", example = "DEMO", dataType = "String")
    private String key;

    @ApiModelProperty(value = "space home url", example = "/display/DEMO/demo", dataType = "String")
    private String home;

    /**
     * Filled from the domain object's count of pages with activity.
     */
    @ApiModelProperty(value = "number of pages with a workflow history in the space", example = "4", dataType = "Long")
    private Long numPagesWithHistory;

    @ApiModelProperty(value = "the total number of pages in the space", example = "5", dataType = "Long")
    private Long totalPages;

    /**
     * Primitive, so it defaults to false when built through the empty constructor.
     */
    @ApiModelProperty(value = "flag if the space needs to be upgraded or not", dataType = "Boolean")
    private boolean needsUpgrade;

    /**
     * Holds the space's upgrade task, converted to its REST form.
     */
    @ApiModelProperty(value = "the space upgrade task status")
    private RestSpaceUpgradeTask preCheck;


    /**
     * Every getter is called without null checks, so spaceUpgrade, its space and its upgrade task
     * must all be present.
     */
    public RestSpaceUpgrade(SpaceUpgrade spaceUpgrade) {
        setName(spaceUpgrade.getSpace().getName());
        setKey(spaceUpgrade.getSpace().getKey());
        // Links to the home page when the space has one, otherwise to the space's browse path.
        setHome(spaceUpgrade.getSpace().getHomePage() != null ? spaceUpgrade.getSpace().getHomePage().getUrlPath() : spaceUpgrade.getSpace().getBrowseUrlPath());
        setNumPagesWithHistory(spaceUpgrade.getTotalPagesWithActivity());
        setTotalPages(spaceUpgrade.getTotalPages());
        setNeedsUpgrade(spaceUpgrade.isNeedsUpgrade());

        // Wraps the domain task in a RestSpaceUpgradeTask.
        setPreCheck(new RestSpaceUpgradeTask(spaceUpgrade.getUpgradeTask()));
    }

    /**
     * Empty constructor for deserializers; fields are filled later through the Lombok setters.
     */
    public RestSpaceUpgrade() {
    }

}
