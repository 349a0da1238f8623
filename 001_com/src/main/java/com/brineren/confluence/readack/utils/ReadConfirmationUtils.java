/*
 * Holds the markup string that wraps the read-ack macro in a page read-confirmation workflow.
 */
package com.brineren.confluence.readack.utils;

public final class ReadConfirmationUtils {

    public static final String PAGE_WORKFLOW = "{workflow:name=Simple Read Confirmation | isPageReadConfirmation=true}{read-ack}{workflow}";
}
