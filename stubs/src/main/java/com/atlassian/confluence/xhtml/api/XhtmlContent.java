// Stand-in for the host type com.atlassian.confluence.xhtml.api.XhtmlContent: conversions between wiki, storage and
// view formats, and walks over the macros of a storage body (implemented by standin.MarkupRenderer).
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import javax.xml.stream.XMLStreamException;
import java.util.List;

public interface XhtmlContent {
    String convertStorageToView(String storage, ConversionContext context) throws XMLStreamException, XhtmlException;

    String convertWikiToView(String wiki, ConversionContext context, List<RuntimeException> migrationExceptions)
            throws XMLStreamException, XhtmlException;

    String convertWikiToStorage(String wiki, ConversionContext context, List<RuntimeException> migrationExceptions);

    /** A copy of the content whose wiki body is converted to storage format. */
    default com.atlassian.confluence.core.ContentEntityObject convertWikiBodyToStorage(com.atlassian.confluence.core.ContentEntityObject content) {
        com.atlassian.confluence.core.ContentEntityObject copy = (com.atlassian.confluence.core.ContentEntityObject) content.clone();
        String storage = convertWikiToStorage(content.getBodyAsString(),
                new com.atlassian.confluence.content.render.xhtml.DefaultConversionContext(content.toPageContext()), new java.util.ArrayList<>());
        copy.setBodyContent(new com.atlassian.confluence.core.BodyContent(copy, storage, com.atlassian.confluence.core.BodyType.XHTML));
        return copy;
    }

    String convertMacroDefinitionToStorage(MacroDefinition macroDefinition, ConversionContext context) throws XhtmlException;

    void handleMacroDefinitions(String storage, ConversionContext context, MacroDefinitionHandler handler) throws XhtmlException;

    String updateMacroDefinitions(String storage, ConversionContext context, MacroDefinitionUpdater updater) throws XhtmlException;

    String replaceMacroDefinitionsWithString(String storage, ConversionContext context, MacroDefinitionReplacer replacer) throws XhtmlException;
}
