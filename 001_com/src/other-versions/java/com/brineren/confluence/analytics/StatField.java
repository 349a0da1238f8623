/*
 * Pairs a statistic name with a callback whose execute result becomes that statistic's value.
 */
package com.brineren.confluence.analytics;

public class StatField {

    String name;
    Processor processor;

    public StatField(String name, Processor processor) {
        this.name = name;
        this.processor = processor;
    }

    public interface Processor {

        Object execute();
    }
}
