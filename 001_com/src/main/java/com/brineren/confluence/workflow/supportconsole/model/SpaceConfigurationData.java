/*
 * Immutable snapshot of space configuration settings, kept as strings plus a list of space
 * parameters, assembled through the Lombok builder and read through generated getters.
 */
package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder
public class SpaceConfigurationData implements SupportData {
  String workflowActivityAndDraftsVisibility;
  String tasksMode;
  String updateResetApproval;
  String actionsMenu;
  String defaultView;
  String publishedViewMacro;

  List<String> spaceParameters;

  String taskAssigneeNotification;
  String taskPageWatchersNotification;
  String approvalAssigneeNotification;
  String stateExpiredNotification;
  String readConfirmationNotification;

  @Override
  public String getLogClassName() {
    return "space configuration";
  }

  @Override
  public String getFilename() {
    return "space_configuration.txt";
  }
}
