/*
 * Pairs a parameter key with its ReportParameterValue; the value can be replaced later but the key
 * cannot, and both equality and hashing cover the key and the value.
 */
package com.brineren.confluence.workflowreports.macro.parameter.model;

import com.brineren.confluence.workflowreports.macro.parameter.ReportParameterValue;

import java.util.Objects;

public class ReportParameter {

    private final String key;
    private ReportParameterValue value;

    public ReportParameter(String key, ReportParameterValue parameterValue) {
        this.key = key;
        this.value = parameterValue;
    }

    public boolean keyIs(String key) {
        // The match is exact and case-sensitive, and the key must be non-null because it is
        // dereferenced here and in equals.
        return this.key.equals(key);
    }

    public String getKey() {
        return key;
    }

    public ReportParameterValue getValue() {
        return value;
    }

    public void setValue(ReportParameterValue value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ReportParameter{" +
                "key='" + key + '\'' +
                ", value=" + value +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReportParameter that = (ReportParameter) o;
        // Delegates to ReportParameterValue.equals, so the value must be non-null on this side.
        return key.equals(that.key) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
}
