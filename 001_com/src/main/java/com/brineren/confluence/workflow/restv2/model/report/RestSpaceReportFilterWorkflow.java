/*
 * A data holder pairing a workflow name with a list of state names, with value equality over both
 * fields.
 */
package com.brineren.confluence.workflow.restv2.model.report;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RestSpaceReportFilterWorkflow {
    public String name;
    public List<String> states;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RestSpaceReportFilterWorkflow that = (RestSpaceReportFilterWorkflow) o;
        // List equality compares elements in order, so the same states listed in a different order
        // make the objects unequal.
        return Objects.equals(name, that.name) &&
                Objects.equals(states, that.states);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, states);
    }
}
