/*
 * Maps the three workflow visibility values between their stored string keys, the public
 * WorkflowVisibility enum, and i18n message keys.
 */
package com.brineren.confluence.workflowcontainer.model;

import com.brineren.workflow.model.WorkflowVisibility;

public enum WorkflowVisibilityInternal {
  DEFAULT(WorkflowVisibility.DEFAULT, "default"),
  CONTRIBUTORS(WorkflowVisibility.CONTRIBUTORS, "contributors"),
  ANY(WorkflowVisibility.ANY, "any");

  private static final String VISIBILITY_SPACEADMINS = "spaceadmins"; // parsed as "contributors"

  /**
   * Matches the stored key exactly and case-sensitively. "spaceadmins" also maps to CONTRIBUTORS,
   * and any other key, including null, returns null.
   */
  public static WorkflowVisibilityInternal parse(String bandanaKey) {
    for (WorkflowVisibilityInternal visibility : values()) {
      if(visibility.bandanaKey.equals(bandanaKey))
        return visibility;
    }

    // special case for contributors
    if(VISIBILITY_SPACEADMINS.equals(bandanaKey))
      return CONTRIBUTORS;

    return null;
  }

  public static WorkflowVisibilityInternal publicToInternal(WorkflowVisibility apiVisibility){
    // Conversion in both directions compares toString texts, and toString here returns the stored
    // key; anything unmatched falls back to DEFAULT.
    if(apiVisibility.toString().equals(CONTRIBUTORS.toString())) return CONTRIBUTORS;
    if(apiVisibility.toString().equals(ANY.toString())) return ANY;
    return DEFAULT;
  }

  public static WorkflowVisibility internalToPublic(WorkflowVisibilityInternal visibilityInternal){
    if(visibilityInternal.toString().equals(WorkflowVisibility.CONTRIBUTORS.toString())) return WorkflowVisibility.CONTRIBUTORS;
    if(visibilityInternal.toString().equals(WorkflowVisibility.ANY.toString())) return WorkflowVisibility.ANY;
    return WorkflowVisibility.DEFAULT;
  }

  WorkflowVisibilityInternal(WorkflowVisibility apiEnumValue, String bandanaKey) {
    this.bandanaKey = bandanaKey;
    this.apiVisibility = apiEnumValue;
  }

  @Override
  public String toString() {
    return bandanaKey;
  }

  public String getI18nKey () {
    // For ANY this yields "approvalsworkflow.configuration.any".
    return "approvalsworkflow.configuration." + bandanaKey;
  }

  private String bandanaKey;
  public WorkflowVisibility apiVisibility;
}
