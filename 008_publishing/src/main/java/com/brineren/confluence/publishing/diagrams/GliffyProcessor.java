package com.brineren.confluence.publishing.diagrams;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.io.ByteArrayOutputStream;

/**
 * Gliffy diagrams: the macro names its attachment in "name" and pins its version in "version". The diagram data
 * holds no links to pages of the space, so it is published as it is.
 */
public class GliffyProcessor implements DiagramProcessor
{
    public static final String GLIFFY_ATTACHMENT_NAME = "name";
    public static final String GLIFFY_ATTACHMENT_VERSION_NAME = "version";

    /**
     * No rewritten data: the attachment is copied unchanged.
     */
    @Override
    public ByteArrayOutputStream processGraphLinks( Attachment attachment, AbstractPage destination )
    {
        return null;
    }

    @Override
    public void setAttachmentMacroVersion( AbstractPage source, AbstractPage destination, MacroDefinition macroDefinition, AttachmentManager attachmentManager )
    {
        setAttachmentMacroVersion( source, destination, GLIFFY_ATTACHMENT_NAME, GLIFFY_ATTACHMENT_VERSION_NAME, macroDefinition, attachmentManager );
    }
}
