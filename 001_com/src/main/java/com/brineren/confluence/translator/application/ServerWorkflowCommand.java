package com.brineren.confluence.translator.application;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * Asks to translate a server workflow, given as the map form of its JSON.
 */
@Getter
@Builder
public class ServerWorkflowCommand {
    private final Map<String, Object> workflow;
}
