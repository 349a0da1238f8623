package com.brineren.confluence.workflow;

import com.atlassian.renderer.RenderContext;

import java.util.Map;

public interface WorkflowPropertiesManager {

  /**
   * Returns the properties stored for propertiesKey within the given render context.
   */
  public Map getWorkflowProperites(RenderContext renderContext, String propertiesKey);

  public void saveWorkflowProperties(RenderContext renderContext, String propertiesKey, Map properites);
}
