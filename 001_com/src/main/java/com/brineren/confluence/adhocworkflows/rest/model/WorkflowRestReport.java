/*
 * JAXB model written as a root element named report, holding one entry count that JAXB reads and
 * writes through the field itself rather than through the accessors.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "report")
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowRestReport {

    private int numberOfEntries;

    public int getNumberOfEntries() {
        return numberOfEntries;
    }

    public void setNumberOfEntries(int numberOfEntries) {
        this.numberOfEntries = numberOfEntries;
    }
}
