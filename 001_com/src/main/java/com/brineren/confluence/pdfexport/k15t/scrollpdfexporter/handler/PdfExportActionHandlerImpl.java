package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.handler;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportErrorEvent;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportSuccessEvent;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.manager.DefaultPdfManager;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.manager.PdfManager;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportActionModel;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.workflow.tasks.handler.AbstractQueuedJobHandler;
import com.brineren.workflow.model.State;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queued job handler that exports a page to pdf and attaches it to the page.
 * During this process, it will publish either a {@link PdfExportSuccessEvent} or a {@link PdfExportErrorEvent}.
 */
public class PdfExportActionHandlerImpl extends AbstractQueuedJobHandler<PdfExportActionModel>
{

    /**
     * Default logger for the class
     */
    private static final Logger log = LoggerFactory.getLogger(PdfExportActionHandlerImpl.class);

    private final PdfManager pdfManager;

    private final PageManager pageManager;

    private final EventPublisher eventPublisher;

    private final StateAccessor stateAccessor;

    /**
     * Default constructor for {@code PdfExportActionHandlerImpl}
     * @param pdfManager Auxiliary {@code PdfManager} service, used in the pdf export attachment process
     * @param pageManager Default Confluence {@code PageManager}, used to get the target page
     * @param userAccessor Default Confluence {@code UserAccessor}
     * @param eventPublisher Event publisher
     * @param stateAccessor State accessor
     */
    public PdfExportActionHandlerImpl(PdfManager pdfManager, PageManager pageManager, UserAccessor userAccessor,
                                      EventPublisher eventPublisher, StateAccessor stateAccessor)
    {
        this.pdfManager = pdfManager;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.eventPublisher = eventPublisher;
        this.stateAccessor = stateAccessor;
    }

    /**
     * Handles the {@link PdfExportActionModel}
     * @param model Expected model for this operation, {@code PdfExportActionModel} in this case
     */
    @Override
    public void handle(final PdfExportActionModel model)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Processing pdf export action on content with id: " + model.getContentId());
        }

        AbstractPage abstractPage = null;
        if (model.getContentId()!=null)
        {
            abstractPage = pageManager.getAbstractPage(model.getContentId());
        }

        // If the page is not found, we publish an Error and log.
        if (abstractPage==null)
        {
            String errorMsg = ConfluenceActionSupport.getTextStatic(
                    DefaultPdfManager.K15T_PDF_EXPORT_PAGE_NOT_FOUND_MSG_KEY);
            eventPublisher.publish(new PdfExportErrorEvent(this, null, null, errorMsg));
            log.error("There is no page with the following id: " + model.getContentId());
            return;
        }

        State pageState = stateAccessor.getLatestState(abstractPage);

        try
        {
            // If there is no template specified, generate default pdf into page
            Attachment attachedPdf;
            if (StringUtils.isBlank(model.getTemplateId()))
            {
                attachedPdf = pdfManager.attachCurrentVersionPDF(abstractPage);
            }
            else
            {
                // If a template is specified, use it to generate pdf into page
                attachedPdf = pdfManager.attachCurrentVersionPDF(abstractPage, model);
            }
            // Publishes a pdf attached successfully event
            eventPublisher.publish(new PdfExportSuccessEvent(this, abstractPage, pageState, attachedPdf));
        }
        catch (Exception e)
        {
            // If there was an error when attaching the pdf.
            log.error("There was an error processing pdf export action on content with id: " + model.getContentId(), e);
            eventPublisher.publish(new PdfExportErrorEvent(this, abstractPage, pageState, e));
        }
    }
}
