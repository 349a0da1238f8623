/*
 * REST view of one space's upgrade or pre-check task, exposed to JAXB, to both Jackson generations
 * and to Swagger documentation. The copying constructor fills every field from the domain
 * UpgradeTask except the space key, so callers must set that one separately. The no-argument
 * constructor lets serializers create empty instances and fill them field by field.
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeTask;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

@ApiModel(description = "It is the current state of the " +
    "upgrade in a space in which the upgrade task has been executed.")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
@XmlRootElement(name = "RestSpaceUpgradeTask")
@XmlAccessorType(XmlAccessType.NONE)
@Data
@NoArgsConstructor
public class RestSpaceUpgradeTask {

    @ApiModelProperty(value = "space key", example = "DEMO")
    @XmlElement(name = "key")
    private String spaceKey;

    @ApiModelProperty(value = "Status of the actual state,"
            + " possible outcomes: CHECK_NOT_RUN, CHECK_IN_PROGRESS, CHECK_SUCCESS, CHECK_FAIL,"
            + " CHECK_CANCEL, UPGRADE_IN_PROGRESS, UPGRADE_SUCCESS, UPGRADE_FAIL, UPGRADE_CANCEL",
        example = "UPGRADE_IN_PROGRESS")
    @XmlElement(name = "status")
    private String status;

    @ApiModelProperty(value = "started date of the update task, the format is the current instant with the system "
            + "UTC clock.",
        example = "1672752415")
    @XmlElement(name = "startedAt")
    private Long startedAt;

    @ApiModelProperty(value = "The time in seconds, minutes, hours that the task has taken to be executed",
        example = "2m ")
    @XmlElement(name = "duration")
    private String duration;

    @ApiModelProperty(value = "The percentage of the upgrade process that has been completed", example = "75")
    @XmlElement(name = "progress")
    private Integer progress;

    @ApiModelProperty(value = "The number of errors found in the pages ", example = "0")
    @XmlElement(name = "numErrors")
    private Integer numErrors;

    @ApiModelProperty(value = "The support file link, to complete the partial link concat the root url",
        example = "/rest/cw/2/documentactivity/upgrade/support/DEMO")
    @XmlElement(name = "support")
    private String support;

    @ApiModelProperty(value = "Phase the upgrade process is currently in",
        example = "Phase 2/4 DB storage (AO Tables): page 1/5")
    @XmlElement(name = "phase")
    private String phase;

    /**
     * spaceKey is not read from the task here and stays null until the caller sets it; every other
     * field is copied as is, nulls included.
     */
    public RestSpaceUpgradeTask(UpgradeTask upgradeTask) {
        this.setStartedAt(upgradeTask.getStartedAt());
        this.setDuration(upgradeTask.getDuration());
        // The status enum is flattened to its string value. The guard makes a task with no status
        // yield null instead of throwing a NullPointerException.
        this.setStatus(upgradeTask.getStatus() != null ? upgradeTask.getStatus().getValue() : null);
        this.setProgress(upgradeTask.getProgress());
        this.setNumErrors(upgradeTask.getNumErrors());
        this.setSupport(upgradeTask.getSupport());
        this.setPhase(upgradeTask.getPhase());
    }

}
