/*
 * Adapts the list macro to the XHTML macro interface by passing the page context taken from the
 * ConversionContext to the inherited execute method. Any MacroException from that call is rethrown
 * as a MacroExecutionException. The macro declares a plain-text body and block-level output.
 */
package com.brineren.confluence.adhoclists.lists.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoclists.cards.CardManager;
import com.brineren.confluence.adhoclists.condition.RestCondition;
import com.brineren.confluence.adhoclists.license.AdhocLicenseManager;
import com.brineren.confluence.adhoclists.lists.ChecklistCreator;
import com.brineren.confluence.adhoclists.lists.ChecklistRenderer;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;
import com.brineren.confluence.adhoclists.storage.AdhocListManager;

import java.util.Map;

public class XHtmlAdhocListMacro extends AdhocListMacro implements Macro
{
    /**
     * All collaborators go unchanged to the superclass, which does the rendering work.
     */
    public XHtmlAdhocListMacro(RestCondition restCondition, SpaceManager spaceManager, ChecklistRenderer checklistRenderer, AdhocListManager adhocListManager, ChecklistCreator checklistCreator, GlobalConfigManager globalConfigManager, AdhocLicenseManager licenseManager, PermissionManager permissionManager, CardManager cardManager, EventPublisher eventPublisher)
    {
        super(restCondition, spaceManager, checklistRenderer, adhocListManager, checklistCreator, globalConfigManager,  licenseManager,  permissionManager,  cardManager,  eventPublisher);
    }

    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException
    {
        try
        {
            // getPageContext is the bridge from the XHTML call signature to the inherited one that
            // takes a page context.
            return super.execute(parameters, body, conversionContext.getPageContext());
        }
        catch (MacroException e)
        {
            // Only the message is carried into the new exception; the original exception is not
            // passed on as its cause.
            throw new MacroExecutionException(e.getMessage());
        }
    }

    public BodyType getBodyType()
    {
        // A PLAIN_TEXT body means the body string reaches execute as written, not rendered.
        return BodyType.PLAIN_TEXT;
    }

    public OutputType getOutputType()
    {
        // BLOCK output means the result is placed as its own block, not inline within a paragraph.
        return OutputType.BLOCK;
    }
}
