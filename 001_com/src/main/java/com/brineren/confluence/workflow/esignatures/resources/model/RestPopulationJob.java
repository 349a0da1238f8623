package com.brineren.confluence.workflow.esignatures.resources.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The id of a started background job (a long-running task), for the client to follow it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RestPopulationJob {
    private String jobId;

    public RestPopulationJob() {
    }

    public RestPopulationJob(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }
}
