/*
 * Describes one workflow state, with its transitions, approvals, tasks, read acknowledgement,
 * required parameters and display and due-date flags, for JAXB and both Jackson versions.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "restState")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestState {
    
    public String name;
    public String description;
    public List<RestTransition> transitions;
    /**
     * The field cannot be named final because that is a Java keyword, so all three annotations map
     * it back to "final" in XML and JSON.
     */
    @XmlElement(name = "final")
    @JsonProperty("final")
    @org.codehaus.jackson.annotate.JsonProperty("final")
    public Boolean finalState;
    public Boolean assignable;
    public Boolean taskable;
    public String dueDate;
    public Boolean changeDueDate;
    public Boolean hideFromPath;
    public Boolean hideSelection;
    public Boolean versionsCompleted;
    public String colour;
    public List<RestApproval> approvals;
    public List<RestTask> tasks;
    public RestReadAck readAck;
    public List<String> requiredParams;
    
    public RestState() {}
}
