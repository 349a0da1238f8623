// Stand-in for the host type com.atlassian.mywork.service.ActionService: an application's handler of the actions
// that My Work users take on its entries.
package com.atlassian.mywork.service;

import org.codehaus.jackson.JsonNode;

public interface ActionService {

    String getApplication();

    ActionResult execute(String action, JsonNode data);
}
