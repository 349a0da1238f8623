package com.brineren.confluence.translator.domain;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * A macro inside a trigger of the workflow markup: its name, its parameters as written
 * ("key=value" or a bare value) and its body.
 */
@Getter
@Builder
public class TriggerMacro {
    private final String name;
    private final List<String> parameters;
    private final String body;
}
