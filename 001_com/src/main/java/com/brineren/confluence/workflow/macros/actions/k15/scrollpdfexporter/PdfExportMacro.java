/*
 * Turns a workflow action into a queued PDF export. In execute mode the macro takes the page from
 * the render context and checks that the Scroll PDF plugin is present and enabled. It then
 * resolves the template named by its template parameter within the page's space and hands a
 * PDF_EXPORT_ACTION job to the queue manager. Failures are reported through render context
 * parameters (a sanitized user message or a log entry) and through a PdfExportErrorEvent that
 * carries the page and its latest workflow state. Every path that returns gives an empty string.
 */
package com.brineren.confluence.workflow.macros.actions.k15.scrollpdfexporter;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportErrorEvent;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportActionModel;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfTemplateExportIntegrationModel;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.service.DefaultPdfTemplateExportIntegrationService;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor;
import com.brineren.confluence.workflow.macros.actions.AbstractActionMacro;
import com.brineren.confluence.workflow.stats.TrackedPluginsEnum;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;
import com.brineren.workflow.model.State;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfExportMacro extends AbstractActionMacro {
	private static final Logger log = LoggerFactory.getLogger(PdfExportMacro.class);

	public static final String MACRO_NAME = "pdf-export";
	public static final String TEMPLATE_KEY = "template";

	/**
	 * These collaborators are injected through the setters at the end of the class, and execute
	 * dereferences them without null checks.
	 */
	private QueuedJobManager queuedJobManager;

	@ComponentImport
	private PluginAccessor pluginAccessor;
	private DefaultPdfTemplateExportIntegrationService defaultPdfTemplateExportIntegrationService;
	@ComponentImport
	private EventPublisher eventPublisher;

	private StateAccessor stateAccessor;

	@Override
	public String execute(Map macroParams, String body, RenderContext renderContext) throws MacroException {
		// Outside execute mode nothing is looked up, queued or published.
		if (!inExecuteMode(renderContext)) {
			return "";
		}

		AbstractPage page = getPageFrom(renderContext);
		// The state is read before the availability check so that both error events below can
		// carry it.
		State pageState = stateAccessor.getLatestState(page);

		if (isPdfExportAvailable(page,renderContext)) {
			try {
				// The template lookup runs inside the try, so a runtime failure there is reported
				// like a queueing failure instead of breaking the render.
				String templateId = getTemplateId(macroParams,renderContext,page);
				queuedJobManager.addToQueue(QueuedJobEntityAccessor.JobType.PDF_EXPORT_ACTION, new PdfExportActionModel(page.getId(), AuthenticatedUserThreadLocal.getUsername(), templateId, WorkflowAuthenticatedUserThreadLocal.isInExpiryJob()));
			} catch (Exception ex) {
				log.error("Error while adding pdf job to the queue", ex);
				logMessage(renderContext, "There has been an error adding the pdf generation action to the queue for page: " + page.getId());
				eventPublisher.publish(new PdfExportErrorEvent(this, page, pageState, ex));
			}
		}else{
			// Reached when the plugin is missing or in any state other than ENABLED, and no job is
			// queued.
			String k15tNotFoundMessage = comalaI18nBean.getText("com.brineren.macro.k15t.error.pdf-export-plugin-not-found");
			setUserMessage(renderContext,k15tNotFoundMessage);
			eventPublisher.publish(new PdfExportErrorEvent(this, page, pageState, k15tNotFoundMessage));
		}

		return "";
	}
	/**
	 * Resolves the page or stops the macro. When no page is found, a user message and an error
	 * event with a null page and state are produced before the MacroException is thrown, so
	 * execute never continues with a null page.
	 */
	private AbstractPage getPageFrom(RenderContext renderContext) throws MacroException {
		AbstractPage abstractPage = getAbstractPage(renderContext);
		if (abstractPage == null) {
			String errorMsg = comalaI18nBean.getText("com.brineren.macro.k15t.error.pdf-export-page-not-found");
			setUserMessage(renderContext, errorMsg);
			eventPublisher.publish(new PdfExportErrorEvent(this,null,null,errorMsg));
			throw new MacroException("Pdf-export action macro failed. The page associated to the macro could not be found in the context");
		}
		return abstractPage;
	}
    private boolean isPdfExportAvailable(AbstractPage page,RenderContext renderContext){
        // Looks the plugin up by the key tracked for Scroll PDF and accepts it only when the
        // accessor returns it in the ENABLED state.
        Plugin k15tPlugin = pluginAccessor.getPlugin(TrackedPluginsEnum.SCROLL_PDF.getKey());
        return k15tPlugin != null && k15tPlugin.getPluginState().equals(PluginState.ENABLED);
    }

	/**
	 * Returns the id from the integration service, or null when the service threw IOException, and
	 * the caller queues the job with whatever is returned. Two user messages can be set here: one
	 * when retrieval fails and one when the model reports the template unavailable.
	 */
	private String getTemplateId(Map macroParams, RenderContext renderContext, AbstractPage page){
		String templateId = null;
		String userTypedTemplate = (String) macroParams.get(TEMPLATE_KEY);
		try {
			templateId = defaultPdfTemplateExportIntegrationService.getTemplateId(userTypedTemplate,page.getSpaceKey());
		} catch (IOException e) {
			log.error("Error while retrieving template id for: {}. Error message: {}",userTypedTemplate, e.getMessage());
			setUserMessage(renderContext, comalaI18nBean.getText("com.brineren.macro.k15t.error.pdf-export-template-not-retrieved",new String[]{String.valueOf(page.getId())}));

		}
		if(!isTemplateAvailable(templateId,userTypedTemplate)) {
			// The user's template text is sanitized before it is placed into the message.
			setUserMessage(renderContext, comalaI18nBean.getText("com.brineren.macro.k15t.error.pdf-export-template-not-found", new String[]{RenderUtils.sanitizeBlock(userTypedTemplate)}));
		}
		return templateId;
	}

	private boolean isTemplateAvailable(String templateId, String userTypedTemplate){
		PdfTemplateExportIntegrationModel pdfTemplateExportIntegrationModel = new PdfTemplateExportIntegrationModel(templateId,userTypedTemplate);
		return pdfTemplateExportIntegrationModel.isTemplateAvailable(templateId,userTypedTemplate);
	}

	/**
	 * Stores the message raw under the log parameter, unlike setUserMessage, which sanitizes it
	 * first.
	 */
	private void logMessage(RenderContext renderContext, String message) {
		renderContext.addParam("com.brineren.log", message);
	}

	private void setUserMessage(RenderContext renderContext, String message) {
		renderContext.addParam("com.brineren.user.message", RenderUtils.sanitizeBlock(message));
	}

	@Override
	protected String getName() {
		return MACRO_NAME;
	}


	public void setQueuedJobManager(QueuedJobManager queuedJobManager) {
		this.queuedJobManager = queuedJobManager;
	}

	public void setPluginAccessor(PluginAccessor pluginAccessor) {
		this.pluginAccessor = pluginAccessor;
	}
	public void setDefaultPdfTemplateExportIntegrationService(DefaultPdfTemplateExportIntegrationService defaultPdfTemplateExportIntegrationService) {
		this.defaultPdfTemplateExportIntegrationService = defaultPdfTemplateExportIntegrationService;
	}

	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	public void setStateAccessor(StateAccessor stateAccessor) {
		this.stateAccessor = stateAccessor;
	}
}
