/*
 * Generates a PDF of a Confluence page through the Scroll PDF Exporter API and maps the Scroll
 * result to a PdfExportResultModel. Both public entry points default the export scope to
 * "current". One exports without a template id and the other passes the template id carried by a
 * PdfExportActionModel. Before exporting, each path checks VIEW permission for the user on the
 * current thread. If that check fails but the page's last modifier has VIEW, the thread-local user
 * is switched to the last modifier for the export and then restored in a finally block. The Scroll
 * service is looked up through the accessor on every export, not kept in a field.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.PdfExportServiceAccessor;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.PdfExportServiceHolder;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.mapper.PdfExportMapper;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportActionModel;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportResultModel;
import com.k15t.scroll.exporter.api.pdf.PdfExportRequest;
import com.k15t.scroll.exporter.api.pdf.PdfExportResult;
import com.k15t.scroll.exporter.api.pdf.PdfExportService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link PdfExporterService} default implementation, based on the Scroll PDF Exporter api
 */
public class DefaultPdfExporterService implements PdfExporterService
{
    /**
     * Default logger for the class
     */
    private static final Logger log = LoggerFactory.getLogger(DefaultPdfExporterService.class);

    /**
     * Source of the holder that wraps the Scroll PdfExportService. It is asked again on every
     * export.
     */
    private final PdfExportServiceAccessor pdfExportServiceAccessor;

    /**
     * Checks VIEW for the current user first and then, as the fallback, for the page's last
     * modifier.
     */
    private final PermissionManager permissionManager;

    public DefaultPdfExporterService(PdfExportServiceAccessor pdfExportServiceAccessor,
                                     PermissionManager permissionManager)
    {
        this.pdfExportServiceAccessor = pdfExportServiceAccessor;
        this.permissionManager = permissionManager;
    }

    /**
     * Exports with scope "current" and no template id. Returns null for a null page, or when
     * neither the current user nor the last modifier can view it.
     */
    @Override
    public PdfExportResultModel generatePdfOfAbstractPage(AbstractPage abstractPage) throws IOException
    {
        return generatePdfOfAbstractPage(abstractPage, "current");
    }

    /**
     * Shared permission gate for the template-less export. An IOException thrown by the Scroll
     * export is not caught here and reaches the caller.
     */
    private PdfExportResultModel generatePdfOfAbstractPage(AbstractPage abstractPage, String exportScope) throws IOException
    {
        // Returning null instead of throwing means callers must handle a null result as well as an
        // IOException.
        if (abstractPage == null)
        {
            log.error("Null abstract page found on pdf generation request");
            return null;
        }

        // If the current user cannot view the page, the 'last modifier' is used instead when it can view it
        // NOTE, IF NEITHER CAN VIEW THE PAGE, THIS METHOD WILL RETURN NULL
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // The user read just above is saved so that the finally block can put it back after any
        // switch.
        if (!permissionManager.hasPermission(currentUser, Permission.VIEW, abstractPage))
        {
            if (permissionManager.hasPermission(abstractPage.getLastModifier(), Permission.VIEW, abstractPage))
            {
                try
                {
                    // Authenticate the last modifier of the page before generating a PDF with Scroll PDF Exporter
                    if (log.isDebugEnabled())
                    {
                        log.debug("Current user '" + currentUser + "' has no edit permissions over '" + abstractPage + "'. The last modifier of the page ('" + abstractPage.getLastModifier() + "') will be temporarily authenticated to create a pfd with Scroll PDF Exporter");
                    }
                    // While the export runs, the thread acts as the last modifier. The finally
                    // block restores the saved user even if the export throws, so later code on
                    // this thread does not keep running as the last modifier.
                    AuthenticatedUserThreadLocal.set(abstractPage.getLastModifier());
                    return generatePdfOfAbstractPageWithoutCheckingPermissions(abstractPage, exportScope);
                }
                finally
                {
                    // Restore the current user afterwards
                    AuthenticatedUserThreadLocal.set(currentUser);
                }
            }
            else
            {
                if (log.isInfoEnabled())
                {
                    log.info("PDF cannot be created in " + abstractPage + " with Scroll PDF Exporter because its last modifier ('" + abstractPage.getLastModifier() + "') has no edit permissions over it.");
                }
                // To the caller this null looks the same as the null-page case; only the log lines
                // tell the two apart.
                return null;
            }
        }

        // Reached only when the current user can view the page, so no user switch is needed.
        return generatePdfOfAbstractPageWithoutCheckingPermissions(abstractPage, exportScope);
    }

    /**
     * Template variant: the same permission rules apply, but the request also carries
     * model.getTemplateId().
     */
    @Override
    public PdfExportResultModel generatePdfOfAbstractPage(AbstractPage abstractPage, PdfExportActionModel model) throws IOException
    {
        return generatePdfOfAbstractPage(abstractPage, model, "current");
    }

    /**
     * Lets callers pass a scope other than "current". Its body mirrors the template-less method,
     * so a change to the permission fallback has to be made in both.
     */
    public PdfExportResultModel generatePdfOfAbstractPage(AbstractPage abstractPage, PdfExportActionModel model, String exportScope) throws IOException
    {
        if (abstractPage == null)
        {
            log.error("Null abstract page found on pdf generation request");
            return null;
        }

        // If the current user cannot view the page, the 'last modifier' is used instead when it can view it
        // NOTE, IF NEITHER CAN VIEW THE PAGE, THIS METHOD WILL RETURN NULL
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.hasPermission(currentUser, Permission.VIEW, abstractPage))
        {
            if (permissionManager.hasPermission(abstractPage.getLastModifier(), Permission.VIEW, abstractPage))
            {
                try
                {
                    // Authenticate the last modifier of the page before generating a PDF with Scroll PDF Exporter
                    if (log.isDebugEnabled())
                    {
                        log.debug("Current user '" + currentUser + "' has no edit permissions over '" + abstractPage + "'. The last modifier of the page ('" + abstractPage.getLastModifier() + "') will be temporarily authenticated to create a pfd with Scroll PDF Exporter");
                    }
                    AuthenticatedUserThreadLocal.set(abstractPage.getLastModifier());
                    return generatePdfOfAbstractPageWithoutCheckingPermissions(abstractPage, model,exportScope);
                }
                finally
                {
                    // Restore the current user afterwards
                    AuthenticatedUserThreadLocal.set(currentUser);
                }
            }
            else
            {
                if (log.isInfoEnabled())
                {
                    log.info("PDF cannot be created in " + abstractPage + " with Scroll PDF Exporter because its last modifier ('" + abstractPage.getLastModifier() + "') has no edit permissions over it.");
                }
                return null;
            }
        }

        return generatePdfOfAbstractPageWithoutCheckingPermissions(abstractPage, model, exportScope);
    }

    private PdfExportResultModel generatePdfOfAbstractPageWithoutCheckingPermissions(AbstractPage abstractPage, String exportScope) throws IOException
    {
        PdfExportService pdfExportService = (PdfExportService) getPdfExportService().getPdfExportService();
        // The request targets the page by its id, and exportScope is passed through exactly as
        // given.
        PdfExportRequest exportRequest = pdfExportService.createExportRequest(abstractPage.getId())
                .withExportScope(exportScope);
        PdfExportResult exportResult = pdfExportService.export(exportRequest);

        // Converts the Scroll PdfExportResult into PdfExportResultModel, the type every export
        // method here returns.
        return PdfExportMapper.exportRecordToModel(exportResult);
    }

    private PdfExportResultModel generatePdfOfAbstractPageWithoutCheckingPermissions(AbstractPage abstractPage,
                                                                                     PdfExportActionModel model,
                                                                                     String exportScope)
            throws IOException
    {
        PdfExportService pdfExportService = (PdfExportService) getPdfExportService().getPdfExportService();
        // model must be non-null here, because its template id is read without a check. The
        // template id itself is forwarded as is.
        PdfExportRequest exportRequest = pdfExportService.createExportRequest(abstractPage.getId())
                .withExportScope(exportScope).withTemplateId(model.getTemplateId());
        PdfExportResult exportResult = pdfExportService.export(exportRequest);

        return PdfExportMapper.exportRecordToModel(exportResult);
    }

    /**
     * Returns the holder, not the service; the export methods unwrap it with
     * getPdfExportService().
     */
    private PdfExportServiceHolder getPdfExportService()
    {
        return pdfExportServiceAccessor.getPdfExportServiceHolder();
    }

}
