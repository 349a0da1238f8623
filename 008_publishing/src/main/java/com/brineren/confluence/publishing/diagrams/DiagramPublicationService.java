/*
 * Rewrites diagram macros when content is published. One path runs over a source body and lets a
 * matching processor set each attachment macro's version from the destination page. The other
 * path, behind a dark feature, reads the destination body's macro parameters and asks the
 * processor to rewrite the given attachment's graph links. Processors are chosen by a
 * case-insensitive substring match on the macro name. Every lookup builds a new processor, so no
 * processor state is shared between calls.
 */
package com.brineren.confluence.publishing.diagrams;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.DarkFeatures;
import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.brineren.confluence.publishing.InternalPublishingManager;
import com.brineren.confluence.publishing.utils.DarkFeatureKeys;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagramPublicationService
{

    private static final Logger log = LoggerFactory.getLogger(DiagramPublicationService.class);

    private final XhtmlContent xhtmlContent;
    private final AttachmentManager attachmentManager;
    private final DarkFeaturesManager darkFeaturesManager;
    private final PageManager pageManager;
    private final InternalPublishingManager internalPublishingManager;

    public DiagramPublicationService(AttachmentManager attachmentManager,
                                     XhtmlContent xhtmlContent,
                                     DarkFeaturesManager darkFeaturesManager,
                                     PageManager pageManager, InternalPublishingManager internalPublishingManager)
    {
        this.xhtmlContent = xhtmlContent;
        this.attachmentManager = attachmentManager;
        this.darkFeaturesManager = darkFeaturesManager;
        this.pageManager = pageManager;
        this.internalPublishingManager = internalPublishingManager;
    }

    /**
     * Returns the body with macros changed in place, or the unchanged body if it cannot be parsed.
     */
    public String updateAttachmentMacrosVersionOnDestination(AbstractPage source, AbstractPage destination, String bodyStr)
    {
        try
        {
            // The context is built from the source page, not the destination.
            DefaultConversionContext defaultConversionContext = new DefaultConversionContext(source.toPageContext());
            return xhtmlContent.updateMacroDefinitions(bodyStr, defaultConversionContext, macroDefinition ->
            {
                // Macros with no matching processor pass through untouched.
                getDiagramProcessor(macroDefinition.getName()).ifPresent(diagram ->
                        diagram.setAttachmentMacroVersion(source, destination, macroDefinition, attachmentManager));
                return macroDefinition;
            });

        } catch (XhtmlException e) {
            log.debug("XhtmlException while trying to update attachment macro version: {} ", e.getMessage());
        }

        // Only reached after an XhtmlException, so the caller still gets usable content.
        return bodyStr;
    }

    /**
     * Yields empty when the feature is off, when no macro names the attachment, or when processing
     * fails before any result.
     */
    public Optional<ByteArrayOutputStream> updateLinksWhenIsADiagramMacro(AbstractPage destination,
                                                                           Attachment attachment)
    {

        DefaultConversionContext defaultConversionContext = new DefaultConversionContext(destination.toPageContext());
        DarkFeatures darkFeatures = darkFeaturesManager.getDarkFeatures();
        // Parameters are gathered first because the handler callback only collects them; the
        // matching runs in the loop below.
        List<Map<String, Object>> pageParameterList = new ArrayList<>();
        ByteArrayOutputStream data = null;
        try
        {
            if (darkFeatures.isFeatureEnabled(DarkFeatureKeys.DIAGRAMS_LINKS_UPDATE.toString()))
            {
                String pageBody = destination.getBodyAsString();

                xhtmlContent.handleMacroDefinitions(pageBody, defaultConversionContext,
                        macroDefinition -> pageParameterList.add(macroDefinition.getTypedParameters()));

                // A later match overwrites an earlier one, so with two matching macros the result
                // of the last one is returned.
                for (Map<String, Object> currentParameterMap : pageParameterList)
                {
                    ByteArrayOutputStream updated = null;
                    // The check tests the whole page body, not the current macro. On a page
                    // holding both diagram types, every macro is tried against both parameter
                    // keys.
                    if (isDiagramMacro(pageBody,
                            s -> s.contains(DrawIoProcessor.DRAW_IO_TAG)))
                    {
                        updated = getUpdatedDiagramAttachmentData(destination, attachment, currentParameterMap, "diagramName", DrawIoProcessor.DRAWIO_MACRO_NAME);
                        if (updated != null)
                        {
                            data = updated;
                        }
                    }

                    if (isDiagramMacro(pageBody,
                            s -> s.contains("ac:name=\"gliffy\"")))
                    {
                        updated = getUpdatedDiagramAttachmentData(destination, attachment, currentParameterMap, "name", "gliffy");
                        if (updated != null)
                        {
                            data = updated;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any result set before the exception is still returned below.
            log.debug("Could not process links for diagrams for destination {}", destination.getUrlPath(), e);
        }

        return Optional.ofNullable(data);
    }

    private ByteArrayOutputStream getUpdatedDiagramAttachmentData(AbstractPage destination,
                                                                  Attachment attachment,
                                                                  Map<String, Object> currentParameterMap,
                                                                  String diagramAttachmentNameKey,
                                                                  String diagramName)
    {
        // Matching is a substring test. An attachment named "flow" also matches a parameter value
        // "workflow".
        String attachmentName = attachment.getNameForComparison();

        Object attachmentFromMap = currentParameterMap.get(diagramAttachmentNameKey);
        if (attachmentFromMap instanceof String)
        {
            String diagramAttachmentNameValue = (String) attachmentFromMap;
            if (StringUtils.contains(diagramAttachmentNameValue, attachmentName))
            {


                // get() cannot be empty here, because both callers pass names that
                // getDiagramProcessor recognises.
                DiagramProcessor diagramProcessor = getDiagramProcessor(diagramName).get();
                return diagramProcessor.processGraphLinks(attachment, destination);
            }
        }

        return null;
    }

    /**
     * A null body counts as no diagram, so the predicate never sees null.
     */
    public boolean isDiagramMacro(String body, Predicate<String> macroCheck){
        if (body == null){
            return false;
        }

        return macroCheck.test(body);
    }

    private Optional<DiagramProcessor> getDiagramProcessor(String name)
    {
        // This is checked before gliffy, so a name containing both is routed to the draw.io
        // processor.
        if (StringUtils.containsIgnoreCase(name, DrawIoProcessor.DRAWIO_MACRO_NAME)){
            return Optional.of(new DrawIoProcessor(attachmentManager, pageManager, darkFeaturesManager, internalPublishingManager));
        }

        if (StringUtils.containsIgnoreCase(name, "gliffy")){
            return Optional.of(new GliffyProcessor());
        }

        return Optional.empty();
    }

}
