/*
 * Pairs a fixed name with a Processor whose execute() computes the value only when called; both
 * fields are set once in the constructor.
 */
package com.brineren.confluence.analytics;

public class StatField {
    public interface Processor {
        Object execute();
    }

    protected final String name;
    protected final Processor processor;

    public StatField(String name, Processor processor) {
        this.name = name;
        this.processor = processor;
    }

    public Processor getProcessor() {
        return processor;
    }

    public String getName() {
        return name;
    }
}
