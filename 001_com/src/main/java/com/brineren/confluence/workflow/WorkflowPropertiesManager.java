package com.brineren.confluence.workflow;

import com.atlassian.renderer.RenderContext;

import java.util.Map;

public interface WorkflowPropertiesManager {

  /**
   * Returns the properties stored for workflowId within the given render context.
   */
  public Map getWorkflowProperites(RenderContext renderContext, String workflowId);

  public void saveWorkflowProperties(RenderContext renderContext, String workflowId, Map properites);
}
