/*
 * Replaces a page's status macro with the workflow's current state, saves the page and publishes a
 * PageStatusMacroUpdateEvent. The thread-local does two jobs: it blocks re-entry on the same
 * thread, and it records that a macro was replaced. It is set inside the updater and cleared in
 * finally. updateProperties returns true only when the body was changed, saved and announced.
 */
package com.brineren.confluence.metadata.atlassian;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.events.PageStatusMacroUpdateEvent;

import org.apache.log4j.Logger;

public class DefaultAtlassianMetadataHandler implements AtlassianMetadataHandler {
    private static final Logger log = Logger.getLogger(DefaultAtlassianMetadataHandler.class);

    private PageManager pageManager;
    private XhtmlContent xhtmlContent;
    private EventPublisher eventPublisher;
    private ThreadLocal<Long> threadLocal = new ThreadLocal<Long>();


    public DefaultAtlassianMetadataHandler(PageManager pageManager, XhtmlContent xhtmlContent, EventPublisher eventPublisher) {
        this.pageManager = pageManager;
        this.xhtmlContent = xhtmlContent;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public boolean updateProperties(final AbstractPage page, final PageWorkflows pageWorkflows) {
        if (!pageWorkflows.isUpdateStatus()) {
            return false;
        }
        // Non-null means this thread is already inside an update, for example one started again by
        // the save or the event. The return comes before the try, so this nested call does not
        // clear the outer call's marker.
        if (threadLocal.get() != null) {
            log.error("recursively triggering update properties on " + page + " check workflow");
            return false;
        }

        try {
            String body = xhtmlContent.updateMacroDefinitions(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext()), new MacroDefinitionUpdater() {
                // Only the first status macro whose title differs from the current state name is
                // swapped; later ones pass through. With state "Approved", a macro titled "Draft"
                // is replaced, while one titled "Approved" is kept and nothing is saved.
                public MacroDefinition update(MacroDefinition macroDefinition) {

                       /*only update if its a different value */
                    if (macroDefinition.getName().equals("status") &&
                            threadLocal.get() == null &&
                            !pageWorkflows.getValueStore().getPageState().getName().equals(macroDefinition.getParameters().get("title"))) {
                        // Storing the page id marks that a replacement happened, which is checked
                        // after the walk.
                        threadLocal.set(page.getId());
                        return pageWorkflows.getStateAsStatusMacro();
                    }

                    return macroDefinition;
                }
            });

            // With no replacement, the rebuilt body is discarded and nothing is saved or
            // published.
            if (threadLocal.get() == null) {
                return false;
            }

            //Only update the Body if modified
            page.setBodyAsString(body);

            DefaultSaveContext saveContext = new DefaultSaveContext(true, false, true);
            pageManager.saveContentEntity(page, saveContext);

            String newStatus = pageWorkflows.getValueStore().getPageState().getName();
            PageStatusMacroUpdateEvent event = new PageStatusMacroUpdateEvent(pageManager, page, newStatus);
            eventPublisher.publish(event);

            return true;
        } catch (XhtmlException e) {
            log.error("Could not parse properties on " + page, e);
        } finally {
            // The marker is cleared even after an early return or a failure, so later calls on
            // this thread are not blocked.
            threadLocal.set(null);
        }

        return false;
    }
}
