/*
 * Groups the status of four usage tasks (page, space, restrictions and metadata) into one REST
 * payload. XmlAccessType.NONE makes JAXB map only the @XmlElement fields. Both the Jackson 2 and
 * codehaus Jackson 1 annotations let JSON serialization read the private fields directly.
 */
package com.brineren.confluence.workflow.usage.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@NoArgsConstructor
@AllArgsConstructor
@Data
@XmlRootElement(name = "RestWorkflowsUsageStatus")
@XmlAccessorType( XmlAccessType.NONE )
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
public class RestWorkflowsUsageStatus {

    @XmlElement(name = "pageWorkflowUsageTask")
    private RestWorkflowsUsageTask pageWorkflowUsageTask;
    @XmlElement(name = "spaceWorkflowUsageTask")
    private RestWorkflowsUsageTask spaceWorkflowUsageTask;
    @XmlElement(name = "restrictionsWorkflowUsageTask")
    private RestWorkflowsUsageTask restrictionsWorkflowUsageTask;
    /**
     * The Java field is named metadataWorkflowTask, but its XML element is
     * metadataWorkflowUsageTask.
     */
    @XmlElement(name = "metadataWorkflowUsageTask")
    private RestWorkflowsUsageTask metadataWorkflowTask;

}
