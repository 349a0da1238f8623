package com.brineren.confluence.workflow.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A workflow applied on pages of a space (same markup), with those pages and the state of its
 * consolidation into a space workflow.
 */
@Data
@AllArgsConstructor
public class AppliedPageWorkflow
{
    private String workflowName;
    private String markup;
    private List<Content> contents;
    private ConsolidationStatus status;

    @Data
    @AllArgsConstructor
    public static class Content
    {
        private Long contentId;
        private String title;
    }

    /**
     * Stored as text through toString; an empty or unknown text reads back as NONE.
     */
    public enum ConsolidationStatus
    {
        NONE(""), IN_PROGRESS("inprogress"), FAILED("failed");

        private final String value;

        ConsolidationStatus(String value)
        {
            this.value = value;
        }

        public static ConsolidationStatus fromString(String value)
        {
            for (ConsolidationStatus status : values()) {
                if (status.value.equals(value)) {
                    return status;
                }
            }
            return NONE;
        }

        @Override
        public String toString()
        {
            return value;
        }
    }
}
