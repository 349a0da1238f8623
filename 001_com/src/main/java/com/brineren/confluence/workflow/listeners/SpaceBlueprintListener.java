/*
 * When a space is created from a space blueprint, adds links between the new space's key and every
 * workflow template tied to the blueprint's category label.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.plugins.createcontent.events.SpaceBlueprintCreateEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.workflow.template.LinkedTemplateManager;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SpaceBlueprintListener extends WorkflowsListener {

    protected final LinkedTemplateManager linkedTemplateManager;

    public SpaceBlueprintListener(@ComponentImport EventPublisher eventPublisher, LinkedTemplateManager linkedTemplateManager)
    {
        super(eventPublisher);
        this.linkedTemplateManager = linkedTemplateManager;
    }

    @EventListener
    public void SpaceBlueprintCreated(SpaceBlueprintCreateEvent event)
    {
        // Events with a null source are ignored.
        if(event.getSource() != null) {
            // The blueprint's category is used as the label. For a category "hr", every template
            // linked to the label "hr" is linked to the new space.
            String spaceLabel = event.getSpaceBlueprint().getCategory();

            List<String> templates = linkedTemplateManager.getLinkedLabelTemplateNames(spaceLabel);
            // If no template is linked to the label, the list is empty and no link is added.
            for(String template: templates) {
                linkedTemplateManager.addTemplateLink(event.getSpace().getKey(), template);
            }

        }
    }
}
