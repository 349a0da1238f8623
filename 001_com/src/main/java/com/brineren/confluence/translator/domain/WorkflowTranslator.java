/*
 * Builds a ServerWorkflow from the command's workflow map and returns what its toCloud gives; the
 * component keeps no state between calls.
 */
package com.brineren.confluence.translator.domain;

import com.brineren.confluence.translator.application.ServerWorkflowCommand;

import org.springframework.stereotype.Component;

/**
 * Translates server workflows to the cloud JSON form.
 */
@Component
public class WorkflowTranslator {

    public CloudTranslation handle(ServerWorkflowCommand command) {
        return ServerWorkflow.builder().workflow(command.getWorkflow()).build().toCloud();
    }
}
