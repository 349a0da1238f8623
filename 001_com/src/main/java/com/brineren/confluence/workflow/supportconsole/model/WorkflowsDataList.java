/*
 * Wraps a list of workflow entries; without @Builder it is created through the all-args
 * constructor that @Value generates.
 */
package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.util.List;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class WorkflowsDataList implements SupportData {

  List<WorkflowsData> workflowsDataList;

  @Override
  public String getLogClassName() {
    // Both SupportData methods here return null rather than text.
    return null;
  }

  @Override
  public String getFilename() {
    return null;
  }

  @Value
  @NonFinal
  public static class WorkflowsData {
    String markup;
    /**
     * Lombok names this getter isActive(), not isIsActive(), because the boolean field already
     * starts with "is".
     */
    boolean isActive;
    String workflowName;
  }
}
