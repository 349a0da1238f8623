/*
 * Receives Properties objects published as events. It handles only those whose "_emitter" property
 * equals BPC_EVENT_EMITTER, then reads a comma-separated category list and a space key from them.
 * Each workflow template tied to a listed category is linked to that space.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.workflow.template.LinkedTemplateManager;

import java.util.List;
import java.util.Properties;

public class SpaceCreatedFromJunoviBlueprintListener extends WorkflowsListener {

    protected final LinkedTemplateManager linkedTemplateManager;

    private final String BPC_EVENT_EMITTER = "net.junovi.confluence.blueprint-creator.SpaceFromBlueprintCreated";

    public SpaceCreatedFromJunoviBlueprintListener(@ComponentImport EventPublisher eventPublisher, LinkedTemplateManager linkedTemplateManager)
    {
        super(eventPublisher);
        this.linkedTemplateManager = linkedTemplateManager;
    }

    @EventListener
    public void handlePossibleBlueprintCreatorEvent(Properties properties) {
        // The comparison is called on the constant, so a missing "_emitter" property gives false
        // and the properties are ignored.
        if (BPC_EVENT_EMITTER.equals(properties.getProperty("_emitter"))) {
            handleBlueprintCreatorEvent(properties);
        }
    }

    public void handleBlueprintCreatorEvent(Properties properties) {

        // The event must carry a "categories" property; without one, the trim call below throws a
        // NullPointerException.
        String categoryList = properties.getProperty("categories");
        String spaceKey = properties.getProperty("spaceKey");

        // Only the outer whitespace is trimmed. "hr, it" splits into "hr" and " it", and the
        // leading space is kept. A trailing comma, as in "hr,", yields just "hr" because split
        // drops trailing empty strings.
        String[] categories = categoryList.trim().split(",");

        // A blank list splits into one empty string, so this test skips it. Only the first entry
        // is tested, so later entries are looked up as they are.
        if (categories.length > 0 && categories[0].length() > 0) {

            for (String cat : categories) {
                List<String> workflowNames = linkedTemplateManager.getLinkedLabelTemplateNames(cat);
                for (String workflowName : workflowNames) {
                    // A template tied to two listed categories is passed to addTemplateLink once
                    // for each category.
                    linkedTemplateManager.addTemplateLink(spaceKey, workflowName);
                }
            }
        }
    }
}
