package com.brineren.confluence.workflow.mywork.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a My Work notification shows about the workflow: who acted, on which page, in which state, and the
 * task, approval or due date it is about.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MyworkWorkflowMetadata {
    private String user;
    private String username;
    private String page;
    private String state;
    private String task;
    private String approval;
    private String duedate;
}
