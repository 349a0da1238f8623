/*
 * Confluence macro that, when rendered with an execute flag in the render context, publishes the
 * page being rendered and announces it with an event. Without that flag it renders nothing and
 * does nothing. It does not return errors as HTML. It writes them back into the same render
 * context under the log and user-message keys, so the caller that set the execute flag can read
 * the outcome. The publishing manager, license manager and event publisher are injected through
 * setters and must be set before execution.
 */
package com.brineren.confluence.publishing.macro.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.brineren.confluence.publishing.InternalPublishingManager;
import com.brineren.confluence.publishing.PublishingUserException;
import com.brineren.confluence.publishing.event.PagePublishMacroActionEvent;
import com.brineren.confluence.publishing.license.AdhocPublishingLicenseManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishMacro extends BaseMacro {

    private static final Logger log = LoggerFactory.getLogger(PublishMacro.class);

    /**
     * Render-context parameter whose presence, with any non-null value, switches the macro from a
     * no-op into publishing.
     */
    public static final String EXECUTE_KEY     = "com.brineren.execute";

    /**
     * Render-context parameter that receives the message of any failure caught during execution.
     */
    public static final String LOG_KEY         = "com.brineren.log";

    /**
     * Render-context parameter that receives only messages from PublishingUserException, which are
     * meant to be shown to the user.
     */
    public static final String USER_MESSAGE_KEY= "com.brineren.user.message";

    private InternalPublishingManager publishingManager;
    
    private AdhocPublishingLicenseManager licenseManager; 
    
    private EventPublisher eventPublisher;
    
    private static final String COMMENT_PARAM = "comment";

    public PublishMacro() {
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return null;
    }

    protected boolean inExecuteMode(RenderContext renderContext) {
        return renderContext.getParam(EXECUTE_KEY) != null;
    }
    
    @Override
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
    	try {
    		// Ordinary page views lack the execute flag, so they return an empty string before the
    		// license check or any publishing.
    		if (!inExecuteMode(renderContext)) {
	            return "";
	        }
	    	
	    	if (!isLicensed()) {
	    		throw new PublishingUserException(ConfluenceActionSupport.getTextStatic("publishing.license.storage.admin.license.macro.error"));
	    	}
	    	
	        String comment = (String) parameters.get(COMMENT_PARAM);
	        // Assumes the render context is a PageContext whose entity is a page or blog post. Any
	        // other context fails the cast, and the generic catch below handles that failure.
	        AbstractPage page = (AbstractPage)((PageContext)renderContext).getEntity();
	        
	        // The event is published only after this call returns without throwing, so a failed
	        // publish raises no event.
	        publishingManager.publishPageWithoutCheckingPermissions(page, comment, false);
	        eventPublisher.publish(new PagePublishMacroActionEvent());
        } catch( PublishingUserException e ){
            // message produced by plugin so logger can be ignored
            if (log.isDebugEnabled()) {
                log.error("", e);
            }

            // When execute mode is off the failure is rethrown as a MacroException. Otherwise it
            // is recorded on the render context and the macro still returns an empty string.
            if (!inExecuteMode(renderContext)) {
                throw new MacroException(e.getMessage());
            }

            // User-facing errors go to both keys: the user message for display and the log key for
            // the caller.
            setUserMessage(renderContext, e.getMessage());
            logMessage(renderContext, e.getMessage());
        } catch (Exception e) {
            if (!inExecuteMode(renderContext)) {
                throw new MacroException(e.getMessage());
            }

            // Unexpected failures are logged with their stack trace and written only to the log
            // key, never as a user message.
            log.error("error", e);

            logMessage(renderContext, e.getMessage());
        }

        return "";
	}

    private void setUserMessage(RenderContext renderContext, String message) {
        renderContext.addParam(USER_MESSAGE_KEY, message);
    }

    private void logMessage(RenderContext renderContext, String message) {
        renderContext.addParam(LOG_KEY, message);
    }

	public void setPublishingManager(InternalPublishingManager publishingManager) {
		this.publishingManager = publishingManager;
	}

	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}
	
	public void setLicenseManager(AdhocPublishingLicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}
	
	protected boolean isLicensed() {
		// The three checks short-circuit in order, so the license is unwrapped only after it is
		// known to be present. The license must also report itself valid.
		return licenseManager.isLicensed() && licenseManager.getLicense().isPresent() && ((PluginLicense) licenseManager.getLicense().get()).isValid();
	}
}
