// Stand-in for the host service downloadResourceManager (com.atlassian.confluence.importexport.resource.
// DownloadResourceManager): serves attachments by their download path
// /download/attachments/<contentId>/<file name> to users who may view the content.
package com.atlassian.confluence.importexport.resource;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.UserAccessor;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@standin.HostService({"downloadResourceManager"})
public class DownloadResourceManager {
    private static final String PREFIX = "/download/attachments/";

    private final PageManager pageManager;
    private final AttachmentManager attachmentManager;
    private final PermissionManager permissionManager;
    private final UserAccessor userAccessor;

    public DownloadResourceManager(PageManager pageManager, AttachmentManager attachmentManager,
                                   PermissionManager permissionManager, UserAccessor userAccessor) {
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.permissionManager = permissionManager;
        this.userAccessor = userAccessor;
    }

    public boolean matches(String resourcePath) {
        return resourcePath != null && resourcePath.startsWith(PREFIX);
    }

    // Serves only attachments, found by content id and file name, and ignores parameters.
    // Confluence's manager delegates among several resource managers and so also covers other
    // download paths.
    public DownloadResourceReader getResourceReader(String userName, String resourcePath, Map<String, ?> parameters)
            throws UnauthorizedDownloadResourceException, DownloadResourceNotFoundException {
        String rest = resourcePath.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        if (slash < 0) {
            throw new DownloadResourceNotFoundException(resourcePath);
        }
        ContentEntityObject content;
        try {
            content = pageManager.getById(Long.parseLong(rest.substring(0, slash)));
        } catch (NumberFormatException e) {
            throw new DownloadResourceNotFoundException(resourcePath);
        }
        String fileName = URLDecoder.decode(rest.substring(slash + 1), StandardCharsets.UTF_8);
        Attachment attachment = content == null ? null : attachmentManager.getAttachment(content, fileName);
        if (attachment == null) {
            throw new DownloadResourceNotFoundException(resourcePath);
        }
        if (!permissionManager.hasPermission(userName == null ? null : userAccessor.getUserByName(userName), Permission.VIEW, content)) {
            throw new UnauthorizedDownloadResourceException(resourcePath);
        }
        return () -> attachmentManager.getAttachmentData(attachment);
    }
}
