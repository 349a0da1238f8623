/*
 * Wraps a set of approval names for JSON. It carries annotations for both Jackson 2 and codehaus
 * Jackson, so either mapper writes it through the getter and reads it through the private
 * annotated constructor. The factories guarantee a non-null set.
 */
package com.brineren.confluence.dataextractor.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

@JsonAutoDetect
@org.codehaus.jackson.annotate.JsonAutoDetect
public class ApprovalNameListContentProperty {

    private final Set<String> approvalNameList;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public Set<String> getApprovalNameList() {
        return approvalNameList;
    }

    private ApprovalNameListContentProperty(@org.codehaus.jackson.annotate.JsonProperty("approvalNameList") Set<String> approvalNameList) {
        this.approvalNameList = approvalNameList;
    }

    public static ApprovalNameListContentProperty fromApprovalNames(Set<String> approvalNames) {
        // Null or empty input gets a fresh HashSet. A non-empty set is stored as passed, not
        // copied, so later changes to the caller's set show here.
        if (approvalNames == null || approvalNames.isEmpty()) {
            return new ApprovalNameListContentProperty(new HashSet<>());
        }
        return new ApprovalNameListContentProperty(approvalNames);

    }

    public static ApprovalNameListContentProperty empty() {
        return new ApprovalNameListContentProperty(new HashSet<>());
    }

    @Override
    public String toString() {
        // Joins names with commas and no spaces, e.g. {a, b} gives a,b or b,a, since HashSet
        // iteration order is unspecified.
        return String.join(",", approvalNameList);
    }
}
