package com.brineren.confluence.remotepublishing.diagrams;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.brineren.confluence.remotepublishing.RemotePublishingException;
import com.brineren.confluence.remotepublishing.model.RemotePageManifest;

/**
 * draw.io macros name their diagram attachment (diagramName) and its version (revision). On the
 * remote page the revision must be the one of the remote copy of the attachment.
 */
public class DrawIoProcessor implements DiagramProcessor {

    private static final String DRAWIO_MACRO_NAME = "drawio";
    private static final String DRAWIO_ATTACHMENT_NAME = "diagramName";
    private static final String DRAWIO_ATTACHMENT_VERSION_NAME = "revision";

    private final AttachmentManager attachmentManager;
    private final XhtmlContent xhtmlContent;

    public DrawIoProcessor(AttachmentManager attachmentManager, XhtmlContent xhtmlContent) {
        this.attachmentManager = attachmentManager;
        this.xhtmlContent = xhtmlContent;
    }

    /**
     * Returns the page body with the revision of each draw.io macro set to the version that the
     * remote copy of its diagram attachment has once the attachments are published: a new one
     * starts at 1, a changed one gets the next remote version.
     */
    public String updateDrawIODiagramBodyContent(AbstractPage page, RemotePageManifest manifest) {
        try {
            return xhtmlContent.updateMacroDefinitions(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext()),
                    macroDefinition -> updateRevision(macroDefinition, page, manifest));
        } catch (XhtmlException e) {
            throw new RemotePublishingException("draw.io diagrams of '" + page.getTitle() + "' could not be read", e);
        }
    }

    private MacroDefinition updateRevision(MacroDefinition macroDefinition, AbstractPage page, RemotePageManifest manifest) {
        if (DRAWIO_MACRO_NAME.equals(macroDefinition.getName())) {
            String diagramName = macroDefinition.getParameters().get(DRAWIO_ATTACHMENT_NAME);
            Attachment diagram = attachmentManager.getAttachment(page, diagramName);
            if (diagram != null) {
                int remoteVersion = manifest.getAttachments().stream()
                        .filter(attachment -> attachment.getFilename().equals(diagramName))
                        .mapToInt(attachment -> attachment.equalsAttachment(diagram) ? attachment.getVersion() : attachment.getVersion() + 1)
                        .findFirst()
                        .orElse(1);
                macroDefinition.getParameters().put(DRAWIO_ATTACHMENT_VERSION_NAME, String.valueOf(remoteVersion));
            }
        }
        return macroDefinition;
    }
}
