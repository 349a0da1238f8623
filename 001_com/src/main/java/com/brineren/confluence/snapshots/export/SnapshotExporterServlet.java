/*
 * Serves a page or blog post over HTTP GET as a freshly generated PDF. The request must pass four
 * checks in order: the snapshot feature is enabled, a contentId parameter is present, that id
 * resolves to existing content, and the current user has VIEW permission on it. A failed check
 * ends the request with an error status. Only after all four checks does the exporter service
 * build the PDF, which is then streamed back to be shown inline.
 */
package com.brineren.confluence.snapshots.export;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.FileTypeMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class SnapshotExporterServlet extends HttpServlet {

    private final PermissionManager permissionManager;
    private final SnapshotExporterService snapshotExporterService;
    private final PageManager pageManager;
    private final BootstrapManager bootstrapManager;

    public SnapshotExporterServlet(PermissionManager permissionManager, SnapshotExporterService snapshotExporterService, PageManager pageManager, BootstrapManager bootstrapManager) {
        this.permissionManager = permissionManager;
        this.snapshotExporterService = snapshotExporterService;
        this.pageManager = pageManager;
        this.bootstrapManager = bootstrapManager;
    }


    @Override protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!snapshotExporterService.isSnapshotEnabled()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Sorry this feature is not enabled in the instance");
            return;
        }
        String id = request.getParameter("contentId");
        if (id == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "contentId parameter is required");
            return;
        }
        // contentId must parse as a long; otherwise Long.valueOf throws NumberFormatException.
        AbstractPage page = pageManager.getAbstractPage(Long.valueOf(id));
        if (page == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such contentId");
            return;
        }
        // The user checked is the one the platform binds to the current request thread. The check
        // runs before any PDF is generated, so a refused request costs no rendering.
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "No VIEW permission on page " + id);
            return;
        }
        // The output stream is opened after the PDF is generated. Failures in generation or
        // copying are printed, and an error status is sent if the response is not yet committed.
        try {
            // The web-app context path from the bootstrap manager is passed through unchanged to
            // the PDF converter.
            File file = snapshotExporterService.createPdfForPage(page, bootstrapManager.getWebAppContextPath());
            response.setContentType(FileTypeMap.getDefaultFileTypeMap().getContentType(file));
            response.setHeader("Content-Type", "application/pdf");
            // Inline asks the browser to show the PDF rather than download it, using the generated
            // file's name.
            response.setHeader("Content-Disposition", "inline; filename=" + file.getName());
            // try-with-resources closes both the file stream and the response stream, even when
            // the copy fails part way.
            try (FileInputStream in = new FileInputStream(file); OutputStream out = response.getOutputStream()) {
                IOUtils.copy(in, out);
            }
        } catch (Exception ex){
            ex.printStackTrace();
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PDF export failed");
            }
        }
    }

}
