/*
 * Holds one page of workflow report entries with four integer counters, as a JAXB root element
 * named documentReport bound through its fields; Lombok generates accessors, equality and both
 * constructors.
 */
package com.brineren.confluence.workflow.restv2.model.documentreport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@XmlRootElement(name = "documentReport")
@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
public class DocumentReport {
    /**
     * Starts as an empty ArrayList, so the no-argument constructor never leaves it null, though
     * the all-arguments constructor stores whatever list it is given.
     */
    private List<WorkflowsReportData> workflowsReportList = new ArrayList<>();
    private int start;
    private int limit;
    private int size;
    private int totalSize;
}
