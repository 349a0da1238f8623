/*
 * Contract for one support-report item: its logging class name and filename.
 */
package com.brineren.confluence.workflow.supportconsole.model.contract;

public interface SupportData {
    String getLogClassName();

    String getFilename();
}
