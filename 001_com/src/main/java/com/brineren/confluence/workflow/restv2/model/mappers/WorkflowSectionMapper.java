/*
 * Maps a page header or footer section to and from RestWorkflowSection, copying the body and
 * converting visibility between the two enums through its string form. The two-argument fromRest
 * creates whichever WorkflowPageHeader subclass it is given by reflection, so one mapper serves
 * both headers and WorkflowPageFooter.
 */
package com.brineren.confluence.workflow.restv2.model.mappers;

import com.brineren.confluence.workflow.model.WorkflowPageHeader;
import com.brineren.confluence.workflow.restv2.model.RestWorkflowSection;

public class WorkflowSectionMapper implements Mapper<WorkflowPageHeader, RestWorkflowSection> {

    @Override
    public RestWorkflowSection toRest(WorkflowPageHeader o) {
        // The model visibility's toString must be a value that
        // RestWorkflowSection.Visibility.fromString accepts.
        final RestWorkflowSection.Visibility visibility = RestWorkflowSection.Visibility.fromString(o.getVisibility().toString());
        return new RestWorkflowSection(o.getBody(), visibility);
    }

    @Override
    public WorkflowPageHeader fromRest(RestWorkflowSection o) {
        return fromRest(o, WorkflowPageHeader.class);
    }

    public <T extends WorkflowPageHeader> T fromRest(RestWorkflowSection o, Class<? extends WorkflowPageHeader> clazz) {
        try {
            // clazz needs an accessible no-argument constructor; otherwise the reflection
            // exception is wrapped in a MapperException. The cast to T is unchecked.
            final T workflowPageHeader = (T) clazz.newInstance();
            final WorkflowPageHeader.Visibility visibility = WorkflowPageHeader.Visibility.parse(o.visibility.toString());
            workflowPageHeader.setBody(o.body);
            workflowPageHeader.setVisibility(visibility);

            return workflowPageHeader;
        } catch (IllegalAccessException | InstantiationException ex) {
            throw new MapperException("Error instantiating the WorkflowPageHeader|Footer by reflection", ex);
        }
    }
}
