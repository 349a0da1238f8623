package com.brineren.confluence.documentActivity.upgrade.resources.model;

import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheck;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@ApiModel(description = "It is the current state of the pre-check in a space in which the upgrade task has been executed.")
@Data
public class RestPreCheck {

    @ApiModelProperty(value = "space key", example = "DEMO")
    @JsonProperty("key")
    private String spaceKey;

    @ApiModelProperty(value = "Status of the actual state, posible outcomes: CHECK_NOT_RUN, CHECK_IN_PROGRESS, CHECK_SUCCESS, CHECK_FAIL, CHECK_CANCEL", example = "CHECK_SUCCESS")
    private String status;

    @ApiModelProperty(value = "started date of the update task, the format is the current instant with the system UTC clock.", example = "1672752415")
    private Long startedAt;

    @ApiModelProperty(value = "The time in seconds, minutes, hours that the task has taken to be executed", example = "2m ")
    private String duration;

    @ApiModelProperty(value = "The percentage of the upgrade process that has been completed", example = "10")
    private Integer progress;

    @ApiModelProperty(value = "The number of errors found in the pages ", example = "2")
    private Integer numErrors;

    @ApiModelProperty(value = "The support file link, to complete the partial link concat the root url", example = "/rest/cw/2/documentactivity/upgrade/support/DEMO")
    private String support;

    /**
     * Jackson needs a no-argument constructor to deserialize this class.
     */
    public RestPreCheck() {}

    /**
     * Copies the pre-check's state for the REST response. The space key is not taken from it and
     * stays null until it is set separately.
     */
    public RestPreCheck(PreCheck preCheck) {
        this.setStartedAt(preCheck.getStartedAt());
        this.setDuration(preCheck.getDuration());
        // A missing status is sent as null instead of failing, and a present one is sent as its
        // value string.
        this.setStatus(preCheck.getStatus() != null ? preCheck.getStatus().getValue() : null);
        this.setProgress(preCheck.getProgress());
        this.setNumErrors(preCheck.getNumErrors());
        this.setSupport(preCheck.getSupport());
    }
}
