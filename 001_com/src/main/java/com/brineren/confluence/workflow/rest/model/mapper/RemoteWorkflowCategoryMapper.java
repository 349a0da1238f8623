package com.brineren.confluence.workflow.rest.model.mapper;

import com.brineren.confluence.workflow.rest.model.RestRemoteWorkflowCategory;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowCategory;

import org.apache.commons.lang3.StringEscapeUtils;

public class RemoteWorkflowCategoryMapper {

    /**
     * Each text field is HTML4-escaped before it reaches the REST model, so "<b>" arrives as
     * "&lt;b&gt;". A null field stays null.
     */
    public RestRemoteWorkflowCategory toRest(RemoteWorkflowCategory remoteWorkflowCategory) {
        return new RestRemoteWorkflowCategory(
                StringEscapeUtils.escapeHtml4(remoteWorkflowCategory.getId()),
                StringEscapeUtils.escapeHtml4(remoteWorkflowCategory.getName()),
                StringEscapeUtils.escapeHtml4(remoteWorkflowCategory.getDescription())
        );
    }
}
