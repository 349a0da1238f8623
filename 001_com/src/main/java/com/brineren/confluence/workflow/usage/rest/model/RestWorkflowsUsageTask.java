/*
 * Carries one usage task's state to REST clients, built by copying values from a
 * WorkflowsUsageTask. JAXB serializes only the @XmlElement fields because of XmlAccessType.NONE,
 * and the Jackson annotations expose private fields to JSON.
 */
package com.brineren.confluence.workflow.usage.rest.model;

import com.brineren.confluence.workflow.usage.task.model.WorkflowsUsageTask;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@NoArgsConstructor
@Data
@XmlRootElement(name = "RestWorkflowsUsageTask")
@XmlAccessorType( XmlAccessType.NONE )
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
public class RestWorkflowsUsageTask {

    /**
     * Stores the status as its string value, or null when the task has no status. The other four
     * values are copied as returned. A null task throws NullPointerException at the first getter
     * call.
     */
    public RestWorkflowsUsageTask(WorkflowsUsageTask task){
        this.setStatus(task.getStatus() != null ? task.getStatus().getValue(): null);
        this.setStartedAt(task.getStartedAt());
        this.setDuration(task.getDuration());
        this.setProgress(task.getProgress());
        this.setDownloadUrl(task.getDownloadUrl());
    }

    @XmlElement(name = "status")
    private String status;
    @XmlElement(name = "startedAt")
    private Long startedAt;
    @XmlElement(name = "duration")
    private String duration;
    @XmlElement(name = "progress")
    private Integer progress;
    @XmlElement(name = "downloadUrl")
    private String downloadUrl;
}
