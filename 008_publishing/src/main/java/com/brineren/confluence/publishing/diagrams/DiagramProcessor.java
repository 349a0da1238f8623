package com.brineren.confluence.publishing.diagrams;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface DiagramProcessor {

    ByteArrayOutputStream processGraphLinks(Attachment attachment, AbstractPage destination);

    void setAttachmentMacroVersion(AbstractPage source, AbstractPage destination,
                                   MacroDefinition macroDefinition, AttachmentManager attachmentManager);

    /**
     * Diagram specific processors are allowed to invoke this method if they support attachments having versions.
     * Sets the version parameter of the macro to the version of the attachment on the destination page,
     * or to 1 when the destination page has no such attachment.
     *
     * @param source                          The source page.
     * @param destination                     The destination page.
     * @param macroAttachmentNameParameter    Name of the parameter for the Attachment
     * @param macroAttachmentVersionParameter Name of the parameter for the Attachment version
     * @param macroDefinition                 MacroDefinition of the current processed macro.
     * @param attachmentManager               The current Attachment manager.
     */
    default void setAttachmentMacroVersion(final AbstractPage source,
                                           final AbstractPage destination,
                                           final String macroAttachmentNameParameter,
                                           final String macroAttachmentVersionParameter,
                                           final MacroDefinition macroDefinition,
                                           final AttachmentManager attachmentManager) {

        final Logger log = LoggerFactory.getLogger(DiagramProcessor.class);
        // The typed and string maps are updated together so both forms of the version parameter
        // hold the same value.
        final Map<String, Object> typedParameters = macroDefinition.getTypedParameters();
        final Map<String, String> parameters = macroDefinition.getParameters();

        try {
            final String attachmentName = (String) typedParameters.get(macroAttachmentNameParameter);
            final Attachment sourceAttachment = attachmentManager.getAttachment(source, attachmentName);
            final Attachment destAttachment = attachmentManager.getAttachment(destination, attachmentName);

            // With no attachment of that name on the destination, the version is set to 1.
            if (null == destAttachment) {
                typedParameters.put(macroAttachmentVersionParameter, 1);
                parameters.put(macroAttachmentVersionParameter, "1");
            } else if (sourceAttachment.getVersion() != destAttachment.getVersion()) {
                // Nothing is written when the source and destination versions are equal.
                typedParameters.put(macroAttachmentVersionParameter, destAttachment.getVersion());
                parameters.put(macroAttachmentVersionParameter, "" + destAttachment.getVersion());
            }
        } catch (final Exception e) {
            // Any failure here leaves both maps unchanged and is logged only at debug level. This
            // includes a null source attachment, a non-String name parameter or a null map.
            log.debug("Something wrong with attachment related macro:{}", parameters);
            log.debug("{}", e.getMessage());
        }

        // Both maps are set back on the definition in every case, including after a caught
        // failure.
        macroDefinition.setTypedParameters(typedParameters);
        macroDefinition.setParameters(parameters);
    }
}
