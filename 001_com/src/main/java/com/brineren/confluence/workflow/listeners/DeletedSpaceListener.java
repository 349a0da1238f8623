/*
 * When a space is removed, fetches the names of the workflow templates linked to the space's key
 * and removes each link through LinkedTemplateManager.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.workflow.template.LinkedTemplateManager;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Removes the workflow template links of a space when the space is removed.
 *
 */
@Component
public class DeletedSpaceListener extends WorkflowsListener {

    protected final LinkedTemplateManager linkedTemplateManager;

    public DeletedSpaceListener(@ComponentImport EventPublisher eventPublisher, LinkedTemplateManager linkedTemplateManager)
    {
        super(eventPublisher);
        this.linkedTemplateManager = linkedTemplateManager;
    }

    @EventListener
    public void spaceRemoveEvent(SpaceRemoveEvent event)
    {
        // Only events with a non-null source are handled. The key comes from the event's space,
        // not from the source.
        if(event.getSource() != null) {
            List<String> templates = linkedTemplateManager.getLinkedTemplateNames(event.getSpace().getKey());
                // A space with no linked templates yields an empty list, and nothing is removed.
                for (String template : templates) {
                    linkedTemplateManager.removeTemplateLink(event.getSpace().getKey(), template);
                }
        }
    }

}
