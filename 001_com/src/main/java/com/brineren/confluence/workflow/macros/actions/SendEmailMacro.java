/*
 * Sends workflow emails from a page when the macro runs in execute mode, to users resolved through
 * the value store and to an optional comma-separated list of addresses. For each active user with
 * an email address, the body is rendered in that user's mime type and queued as a
 * ConfluenceMailQueueItem. Address recipients share one rendering and are queued as
 * SingleMailQueueItems, but only when the global email-anyone setting is on. Rendering uses a
 * fresh context built from the page, carrying the value store and a marker param that isEmailBody
 * checks. Mail is never sent inline: each message becomes a task on the queue service, and the
 * collaborators it uses arrive through the setters before execute runs.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.task.Task;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.dataextractor.queue.GaldalinQueueService;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowUserException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class SendEmailMacro extends AbstractMessageMacro
{
	private static final Logger log = LoggerFactory.getLogger(SendEmailMacro.class);
	
	public static final String PARAM_USER = "user";
	public static final String PARAM_USERS = "users";
	public static final String PARAM_EMAILADDRESS = "address";
	public static final String PARAM_SUBJECT = "subject";
	public static final String PARAM_FOOTER = "footer";
	/**
	 * Any of these keys may carry the mime type; the whole array is passed to getParam, and a
	 * blank result lets getMessageMimeType fall back to user preference or HTML.
	 */
	public static final String[] PARAM_MIMETYPE = new String[]{"mimetype","type","mimeType","mimetyle"}; 
		
	public static final String MACRO_NAME = "send-email";

	@ComponentImport
	private GlobalSettingsManager globalSettingsManager;
		
	/**
	 * Runs each queued send as a task on its "mail" queue, so execute only enqueues and never
	 * waits for delivery.
	 */
	private GaldalinQueueService galdalinQueueService;
	
	@ComponentImport
	private UserAccessor userAccessor;

	/**
	 * Gates the address parameter through isEmailAnyone; the adhoc notification service below
	 * supplies the mail server and the sender name.
	 */
	private WorkflowConfigurationManager workflowConfigurationManager;
	private AdhocNotificationService adhocNotificationService;

	@ComponentImport
	private VelocityHelperService velocityHelperService;

	public SendEmailMacro(){}
	
	@Override
	protected String getName()
	{
		return MACRO_NAME;
	}

	@Override
	public String execute(final Map parameters, final String body, final RenderContext renderContext) throws MacroException
	{
		
		// "user" takes precedence; "users" is read only when "user" is blank.
		String usersList = (String) parameters.get(PARAM_USER);
		if(!StringUtils.isNotBlank(usersList)) {
			usersList = (String) parameters.get(PARAM_USERS);	
		}
		
		String subject = (String) parameters.get(PARAM_SUBJECT);
		String address = MapUtils.getString(parameters, PARAM_EMAILADDRESS);
		
		// Checked before the execute-mode test, so a macro that names neither users nor an address
		// fails in every render mode, not only when mail would go out.
		if(!StringUtils.isNotBlank(usersList) && !StringUtils.isNotBlank(address)) {
			throw new MacroException("need to define at least one user or email address to send to");
		}
				
		// Outside execute mode nothing is sent and the macro renders as empty text.
		if (!inExecuteMode(renderContext))
		{
			return "";
		}
		PageContext pageContext = (PageContext) renderContext;
		AbstractPage page= (AbstractPage) pageContext.getEntity();
		String mimeTypeParam = getParam(parameters, PARAM_MIMETYPE);

		try {
			// The message is rendered in a context built from the page, with the global base URL
			// set as both base URL and site root.
			RenderContext messagePageContext =  page.toPageContext();
			ValueStore valueStore = (ValueStore) renderContext.getParam("valueStore");
			String baseUrl = globalSettingsManager.getGlobalSettings().getBaseUrl();
			messagePageContext.setBaseUrl(baseUrl);
			messagePageContext.setSiteRoot(baseUrl);
			messagePageContext.addParam("valueStore", valueStore);
			// Marks this context as an email body so macros rendered inside it can detect that
			// through isEmailBody.
			messagePageContext.addParam(MACRO_NAME,"true");
			
			ConfluenceUser[] users;
			try {
				// Resolver failures are logged with details and rethrown as a localized
				// WorkflowUserException, which the outer catch then passes to logMessage.
				users = usersListResolver.getValueAsUsers(valueStore, valueStore.getPage(), usersList, true);
			} catch (WorkflowUserException wue) {
				SendEmailMacro.log.error("Error getting users for sending Comala Workflows email on page: " + page + ". Error message:["+wue.getMessage()+"]. Note: {send-email} is limited to a maximum of 500 users, you may need to reconfigure the workflow to reduce the number of users emailed or use the address parameter to send to a group email address. If you use address parameter make sure to enable the Email Any Address option in the global Workflows Configuration page", wue);
				throw new WorkflowUserException(comalaI18nBean.getText("com.brineren.sendemailmacro.usersError") +" Error message:["+wue.getMessage()+"]");
			}
			
			// References in the subject are replaced from the value store; a blank or missing
			// subject becomes an empty string.
			if(StringUtils.isNotBlank(subject)) {
				subject = valueStore.replaceReferences(subject);
			} else {
				subject = "";
			}
			if(log.isDebugEnabled()) log.debug("send email macro execution, refReplaced subject: " + subject 
				+ "    address string: " + address
				+ "    resolvedUserList: " + ((users != null) ? Arrays.asList(users) : null));
			
			
			// Deactivated users and users without an email address are skipped; the latter also
			// log a warning with the page id.
			for (ConfluenceUser user : users)
			{
				if(this.userAccessor.isDeactivated(user)){
				        continue;
				}
				
				if(StringUtils.isBlank(user.getEmail())) {
				    	
				    log.warn("Page {}, tried to send an email to the user {} with subject {}, with no email address configured", page.getIdAsString(), user.getName(), subject);
				    continue;
				}
				
				// Mime type and message are worked out per user because each user's email
				// preference can differ.
				String mimeType = getMessageMimeType(mimeTypeParam, user);
				String message = getRenderedMessage(mimeType, user, messagePageContext, body, MapUtils.getString(parameters, PARAM_FOOTER));
				ConfluenceMailQueueItem queueItem = new ConfluenceMailQueueItem(user.getEmail(), subject, message, mimeType);
				// The mail server is looked up for each recipient; when it is missing, a warning
				// is logged and the item is still queued with an empty from address.
				SMTPMailServer mailServer = adhocNotificationService.getMailServer();
				if(mailServer== null) {
					 log.warn("Wrong email configuration. The mail server was not found");
				}

				queueItem.setFromAddress(mailServer != null ? mailServer.getDefaultFrom() : "");
				queueItem.setFromName(adhocNotificationService.getServerFromName(AuthenticatedUserThreadLocal.get()));
				
				if (log.isDebugEnabled()) log.debug("Sending Mail Queue Item: "+user.getEmail() + "   subject: " + subject);
				
				ConfluenceMailQueueItem item = queueItem; 
				// The intersection cast makes the lambda implement Serializable as well as Task;
				// it captures the final local item and calls send when the queue runs it.
				galdalinQueueService.addTask("mail", (Task & Serializable) () -> item.send());
			}
			
			// Addresses are used only when email-anyone is enabled; otherwise a warning names the
			// space, page and address, and no mail is queued for them.
			if(StringUtils.isNotBlank(address)) {
				if(workflowConfigurationManager.isEmailAnyone()) {
					address = valueStore.replaceReferences(address);
					String mimeType = getMessageMimeType(mimeTypeParam, null);
					// Rendered once with no user, so the mime type comes from the parameter or
					// defaults to text/html.
					String message = getRenderedMessage(mimeType, null, messagePageContext, body, MapUtils.getString(parameters, PARAM_FOOTER));
					List<String> addressList = List.of(address.split(","));
					
					for (String userEmail : addressList) {
						Email email = new Email(userEmail);
						SMTPMailServer mailServer = adhocNotificationService.getMailServer();
						email.setFrom(mailServer != null ? mailServer.getDefaultFrom() : "");
						email.setFromName(adhocNotificationService.getServerFromName(AuthenticatedUserThreadLocal.get()));
						email.setSubject(subject);
						email.setBody(message);
						email.setMimeType(mimeType);
						
						if (log.isDebugEnabled()) log.debug("Adding email to queue: {}", email);
						SingleMailQueueItem item = new SingleMailQueueItem(email);
						galdalinQueueService.addTask("mail", (Task & Serializable) () -> item.send());
					}
				} else {
					log.warn("Workflow on page: {}:{} attempted to send email to: {} but global email Anyone configuration is disabled.", page.getSpaceKey(), page.getTitle(), address);
				}
			}
		} catch (Exception e) {
			// Any failure, including the rethrown resolver error, ends here; mail already queued
			// for earlier recipients stays queued, and the macro still renders empty.
			logMessage(renderContext, e);
		}
		return "";
	}

	/**
	 * For text/html the body is rendered, then wrapped with the footer by the send-email-macro
	 * Velocity template. For any other mime type the body is rendered as plain text and the footer
	 * is not used. A WorkflowException is logged and null is returned.
	 */
	protected String getRenderedMessage(String mimeType, ConfluenceUser toUser, RenderContext pageContext, String emailBody, String emailFooter) 
	{
		String message = null;

		try {
			if ("text/html".equals(mimeType)) {
				String renderedMessage = renderMessageBody(pageContext, pageContext.getRenderMode(), emailBody, true);

				Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
				velocityContext.put("bodyHtml", renderedMessage);
				velocityContext.put("footer", emailFooter);				
				message = velocityHelperService.getRenderedTemplate("/templates/adhocworkflows/email/send-email-macro.vm", velocityContext);
			} else {
				message = renderMessageBodyAsText(pageContext, emailBody);
			}
		} catch (WorkflowException we) {
			log.error("Error creating workflow email", we);
		}
		return message;
	}
	
	
	/**
	 * Precedence is parameter, then the user's confluence.prefs.email.mimetype preference, then
	 * text/html. For example, no parameter and a user preference of "text/plain" gives
	 * "text/plain", while a null user skips the preference and gives "text/html".
	 */
	protected String getMessageMimeType(String mimeTypeParam, ConfluenceUser user)
	 {
		if(StringUtils.isNotBlank(mimeTypeParam)) {
			return mimeTypeParam;
		}
		if (user != null){
			String mimeType = userAccessor.getUserPreferences(user).getString("confluence.prefs.email.mimetype");
			if(StringUtils.isNotBlank(mimeType)) {
				return mimeType;
			}
		}
		 return "text/html";
	 }
	
	/**
	 * Whether the render context belongs to an email body rendered by this macro.
	 */
	public static boolean isEmailBody(RenderContext renderContext)
	{
		// True only for contexts carrying the param that execute adds to the message context.
		return renderContext.getParam(MACRO_NAME) != null;
	}
	
	/**
	 * The qualifier selects the bean named globalSettingsManager, which execute reads for the base
	 * URL.
	 */
	public void setGlobalSettingsManager(@Qualifier("globalSettingsManager")GlobalSettingsManager globalSettingsManager) {
		this.globalSettingsManager = globalSettingsManager;
	}
	
	@Override
	public void setVelocityHelperService(VelocityHelperService velocityHelperService) 
	{
		this.velocityHelperService=velocityHelperService;		
	}
	
	public void setGaldalinQueueService(GaldalinQueueService galdalinQueueService) {
		this.galdalinQueueService = galdalinQueueService;
	}
	
	public void setUserAccessor(UserAccessor userAccessor) {
	        this.userAccessor = userAccessor;
	}

	public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager) {
		this.workflowConfigurationManager = workflowConfigurationManager;
	}
	
	public void setAdhocNotificationService(AdhocNotificationService adhocNotificationService) {
		this.adhocNotificationService = adhocNotificationService;
	}
}
