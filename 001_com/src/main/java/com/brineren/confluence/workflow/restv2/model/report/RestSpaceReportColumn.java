/*
 * A plain data holder for one report column: its key and whether it is shown, with value equality
 * over both fields.
 */
package com.brineren.confluence.workflow.restv2.model.report;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * FIELD access makes XML/JSON binding read and write the public fields directly rather than
 * through getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestSpaceReportColumn {
    public String key;
    public boolean visible;

    /**
     * Binding frameworks build the object through this no-argument constructor and then fill the
     * fields.
     */
    public RestSpaceReportColumn(){}

    public RestSpaceReportColumn(String key, boolean visible) {
        this.key = key;
        this.visible = visible;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RestSpaceReportColumn that = (RestSpaceReportColumn) o;
        // Both fields take part, so two columns with the same key but different visibility are not
        // equal.
        return visible == that.visible &&
                Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, visible);
    }

    @Override
    public String toString() {
        return "RestSpaceReportColumn{" +
                "key='" + key + '\'' +
                ", visible=" + visible +
                '}';
    }
}
