/*
 * Forwards success and error events from the PDF export integration to the trigger handling
 * inherited from TriggersListener, so the outcome of an export, whether it succeeded or failed,
 * can fire workflow triggers.
 */
package com.brineren.confluence.workflow.listeners.triggers.k15t.scrollpdfexporter;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportErrorEvent;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportSuccessEvent;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

public class PdfExportTriggersListener extends TriggersListener {

    /**
     * Arguments are reordered for the superclass, with the event publisher passed last.
     */
    public PdfExportTriggersListener(WorkflowAccessor workflowAccessor,
                                     WorkflowActionManager workflowActionManager,
                                     @ComponentImport EventPublisher eventPublisher,
                                     EventHistoryManager eventHistoryManager,
                                     @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
    }


    /**
     * Both outcomes reach the same inherited method without filtering; it receives the concrete
     * event type.
     */
    @EventListener
    public void onPdfExportSuccessEvent(PdfExportSuccessEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onPdfExportErrorEvent(PdfExportErrorEvent event) {
        handleEventTrigger(event);
    }
}
