package com.brineren.confluence.workflow.restv2.model.mappers;

/**
 * A workflow element could not be mapped to or from its REST form. Unchecked, because the mappers
 * throw it from inside stream lambdas.
 */
public class MapperException extends RuntimeException {

    public MapperException(String message) {
        super(message);
    }

    public MapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
