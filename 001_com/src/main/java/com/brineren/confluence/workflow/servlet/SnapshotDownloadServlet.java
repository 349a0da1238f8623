/*
 * Streams a stored page snapshot as a download, named by a fileName parameter of the form
 * pageId-version.extension. It looks up the page and checks that the current user may view it. It
 * then copies the snapshot stream, found by the page's space id, the page id and the version, to
 * the response.
 */
package com.brineren.confluence.workflow.servlet;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;
import com.brineren.confluence.snapshots.storage.SnapshotStorageManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.FileTypeMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class SnapshotDownloadServlet extends HttpServlet {
    private final SnapshotStorageManager snapshotStorageManager;
    private final PageManager pageManager;

    public SnapshotDownloadServlet(SnapshotStorageManager snapshotStorageManager, PageManager pageManager) {
        this.snapshotStorageManager = snapshotStorageManager;
        this.pageManager = pageManager;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final String fileName = request.getParameter("fileName");

        // For "123-4.pdf" the page id is "123" and the version is "4". The version ends at the
        // first dot, so the name must contain a hyphen before a dot.
        final String pageId = fileName.substring(0, fileName.indexOf("-"));
        final String version = fileName.substring(fileName.indexOf("-") + 1, fileName.indexOf("."));

        AbstractPage page = pageManager.getPage(Long.valueOf(pageId));
        if (page == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        PermissionManager permissionManager = (PermissionManager) ContainerManager.getComponent("permissionManager");
        // A user without view permission gets the same 404 as a request for a missing page.
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        InputStream in = null;

        try {
            if (page != null) {
                String spaceId = String.valueOf(page.getSpace().getId());
                in = snapshotStorageManager.getSnapshotStream(spaceId, pageId, version);
                // The MIME type is guessed from the file name by the default FileTypeMap.
                response.setContentType(FileTypeMap.getDefaultFileTypeMap().getContentType(fileName));
                response.setHeader("Content-disposition", "attachment; filename=" + fileName);
                OutputStream out = response.getOutputStream();
                IOUtils.copy(in, out);
                out.close();
            }
        } finally {
            // The snapshot stream is closed in finally, so it is released even when copying fails.
            if (in != null) {
                in.close();
            }
        }
    }
}
