package com.brineren.confluence.workflow.usage.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * Which workflows usage report to cancel: page, space, restrictions or metadata.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class RestWorkflowsUsageCancelRequest {
    private String type;
}
