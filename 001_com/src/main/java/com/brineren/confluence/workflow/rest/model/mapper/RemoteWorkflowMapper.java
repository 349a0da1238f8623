/*
 * Turns one container-side remote workflow into its REST form. Its text fields are HTML4-escaped,
 * and each of its categories goes through RemoteWorkflowCategoryMapper, so category text gets the
 * same escaping as the workflow's own.
 */
package com.brineren.confluence.workflow.rest.model.mapper;

import com.brineren.confluence.workflow.rest.model.RestRemoteWorkflow;
import com.brineren.confluence.workflow.rest.model.RestRemoteWorkflowCategory;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflow;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowCategory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class RemoteWorkflowMapper {

    /**
     * Builds a new REST object on every call and only reads from the source workflow.
     */
    public RestRemoteWorkflow toRest(RemoteWorkflow remoteWorkflow) {
        // A fresh category mapper per call is enough because it has no fields. getCategories()
        // must not return null, or the enhanced for loop throws a NullPointerException; the output
        // keeps the source's category order.
        List<RestRemoteWorkflowCategory> remoteWorkflowCategoryList = new ArrayList<>();
        RemoteWorkflowCategoryMapper remoteWorkflowCategoryMapper = new RemoteWorkflowCategoryMapper();
        for (RemoteWorkflowCategory category : remoteWorkflow.getCategories()) {
            remoteWorkflowCategoryList.add(remoteWorkflowCategoryMapper.toRest(category));
        }

        // Only the version passes through unescaped. The body and both URLs are entity-encoded
        // too, so an "&" in a chart URL reaches the client as "&amp;".
        return new RestRemoteWorkflow(
                StringEscapeUtils.escapeHtml4(remoteWorkflow.getId()),
                StringEscapeUtils.escapeHtml4(remoteWorkflow.getName()),
                StringEscapeUtils.escapeHtml4(remoteWorkflow.getDescription()),
                remoteWorkflow.getVersion(),
                StringEscapeUtils.escapeHtml4(remoteWorkflow.getBody()),
                StringEscapeUtils.escapeHtml4(remoteWorkflow.getChartUrl()),
                StringEscapeUtils.escapeHtml4(remoteWorkflow.getWorkflowUrl()),
                remoteWorkflowCategoryList
        );
    }
}
