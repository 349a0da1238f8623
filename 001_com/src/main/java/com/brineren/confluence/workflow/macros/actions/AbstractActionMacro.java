/*
 * Base for action macros. It supplies lookups of the ValueStore and of target pages from the
 * render context, and inExecuteMode lets subclasses decide whether to act. For error reporting,
 * messages and exceptions are appended as wiki-markup sections to a log string kept in the render
 * context under LOG_KEY. Workflow and argument errors also put an error message on the page.
 * Managers and resolvers are injected through setters and must be set before error reporting or
 * subclass code uses them.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.workflow.UsersListResolver;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.ValueStoreManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.macros.templates.BaseMacro;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractActionMacro extends BaseMacro {
	private static final Logger log = LoggerFactory.getLogger(AbstractActionMacro.class);

	/**
	 * The presence of this render-context parameter, not its value, marks a workflow action in
	 * progress.
	 */
	public static final String EXECUTE_KEY = "com.brineren.execute";
	private static final String IPC = "ipc";
	public static final String LOG_KEY = "com.brineren.log";
	public static final String ERROR_SEGMENT = "class=\"error\"";
	public static final String USER_MESSAGE_KEY = "com.brineren.user.message";

	protected static final String PAGE_PARAM = "page";
	protected static final String PAGE_PARAM_PARENT = "@parent";
	protected static final String PAGE_PARAM_CHILDREN = "@children";

	protected ValueStoreManager valueStoreManager;

	protected PageMessageManager pageMessageManager;

	protected ComalaI18nBean comalaI18nBean;

	protected abstract String getName();

	/**
	 * The store is expected under the render-context parameter "valueStore"; a missing store is
	 * reported as a WorkflowException.
	 */
	protected ValueStore getValueStore(RenderContext renderContext) throws WorkflowException {
		ValueStore valueStore = (ValueStore) renderContext.getParam("valueStore");
		if (valueStore == null) {
			throw new WorkflowException("Value store not set");
		}
		return valueStore;
	}

	/**
	 * Execute mode covers both a workflow action and any render where the "ipc" parameter is
	 * present.
	 */
	protected boolean inExecuteMode(RenderContext renderContext) {
		return inWorkflowAction(renderContext) || renderContext.getParam(IPC) != null;
	}

	protected boolean inWorkflowAction(RenderContext renderContext) {
		return renderContext.getParam(EXECUTE_KEY) != null;
	}

	/**
	 * Each call sanitizes the message and appends an "h4." heading with the type, followed by the
	 * message. Earlier entries are kept, so two calls give two sections in call order.
	 */
	protected void logMessage(RenderContext renderContext, String type, String message) {
		message = RenderUtils.sanitizeBlock(message);
		StringBuilder sb = new StringBuilder();
		String log = (String) renderContext.getParam(LOG_KEY);
		if (log != null) {
			sb.append(log);
		}
		sb.append("h4. ").append(type).append("\n");
		sb.append(message).append("\n\n");
		renderContext.addParam(LOG_KEY, sb.toString());
	}

	private void logMessage(RenderContext renderContext, WorkflowException exception) {
		logMessage(renderContext, "Workflow error:", exception.getMessage());
	}

	protected void logMessage(RenderContext renderContext, Exception exception) {
		if (log.isDebugEnabled()) {
			log.debug("Error", exception);
		}

		// WorkflowException and IllegalArgumentException messages are logged and also shown on the
		// page. Any other exception is only logged, with its class name, message and a shortened
		// stack trace inside a {code} block.
		if (exception instanceof WorkflowException) {
			logMessage(renderContext, (WorkflowException) exception);
			setPageMessage(renderContext, exception.getMessage());
		} else if (exception instanceof IllegalArgumentException) {
			logMessage(renderContext, "IllegalArgumentException:", exception.getMessage());
			setPageMessage(renderContext, exception.getMessage());
		} else {
			StringBuilder sb = new StringBuilder(exception.getClass().getName() + ": " + exception.getMessage());
			StackTraceElement[] stacktrace = exception.getStackTrace();
			appendExceptionLines(stacktrace, sb);
			String message = "{code}" + "\n" + sb + "\n{code}" + "\n";
			// The heading shows the frame count only when the trace has at least MAX_STACK_LINES
			// frames; for example, 35 frames gives "Exception ( 35 lines)" although only 20 are
			// printed.
			logMessage(renderContext, "Exception " + ((stacktrace.length >= MAX_STACK_LINES) ? ("( " + stacktrace.length + " lines)") : ""), message);
		}

	}

	private void setPageMessage(RenderContext renderContext, String message) {
		// A page message needs the page entity from a PageContext; any other context only produces
		// a server log entry.
		if (!(renderContext instanceof PageContext)) {
			log.error("invalid render context " + renderContext + " when logging " + message);
			return;
		}
		String msg = comalaI18nBean.getText("approvalsworkflow.workflow.error", new String[] {
				RenderUtils.sanitizeBlock(message)
		});
		// The localized text, with the sanitized message inserted, is stored against the page with
		// type "error".
		pageMessageManager.setMessage((AbstractPage) ((PageContext) renderContext).getEntity(), null, msg, "error", 60L);
	}

	/**
	 * Printing starts up to MAX_PRECEDING_LINES frames before the first frame whose class name
	 * contains "brineren", or at the top if none matches, and stops after MAX_STACK_LINES
	 * frames. A match at index 10 prints from frame 7, and a match at index 2 prints from frame 0.
	 */
	private void appendExceptionLines(StackTraceElement[] stacktrace, StringBuilder sb) {
		int lines = 0;
		int start = 0;
		for (int i = 0; i < stacktrace.length; i++) {
			StackTraceElement stackTraceElement = stacktrace[i];
			if (stackTraceElement.getClassName().contains("brineren")) {
				start = i > MAX_PRECEDING_LINES ? i - MAX_PRECEDING_LINES : 0;
				break;
			}
		}
		for (int i = start; i < stacktrace.length; i++) {
			if (lines >= MAX_STACK_LINES) {
				break;
			}
			StackTraceElement element = stacktrace[i];
			sb.append("\n" + " at ").append(element.toString());
			lines++;
		}
	}

	/**
	 * MAX_STACK_LINES also decides whether the log heading shows the frame count.
	 */
	private static final int MAX_STACK_LINES = 20;
	private static final int MAX_PRECEDING_LINES = 3;

	protected UsersListResolver usersListResolver;

	protected List<AbstractPage> getPagesFromParams(Map parameters, RenderContext renderContext) throws MacroException {
		List<AbstractPage> pages = new ArrayList<>();
		String pageParam = MapUtils.getString(parameters, PAGE_PARAM);
		if (StringUtils.isNotBlank(pageParam)) {
			if (pageParam.equals(PAGE_PARAM_PARENT)) {
				AbstractPage parentPage = getPage(renderContext).getParent();
				if (parentPage != null) {
					pages.add(parentPage);
				}
			} else if (pageParam.equals(PAGE_PARAM_CHILDREN)) {
				pages.addAll(getPage(renderContext).getChildren());
			}
		} else {
			pages.add(getAbstractPage(renderContext));
		}
		return pages;
	}

	@Override
	public boolean isInline() {
		return false;
	}

	@Override
	public boolean hasBody() {
		return false;
	}

	/**
	 * True when the wiki text contains ERROR_SEGMENT anywhere; a null argument throws a
	 * NullPointerException.
	 */
	public static boolean hasError(String wiki) {
		return wiki.contains(ERROR_SEGMENT);
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}


	public void setValueStoreManager(ValueStoreManager valueStoreManager) {
		this.valueStoreManager = valueStoreManager;
	}

	public void setUsersListResolver(UsersListResolver usersListResolver) {
		this.usersListResolver = usersListResolver;
	}

	public void setPageMessageManager(PageMessageManager pageMessageManager) {
		this.pageMessageManager = pageMessageManager;
	}

	public void setComalaI18nBean(ComalaI18nBean comalaI18nBean) {
		this.comalaI18nBean = comalaI18nBean;
	}
}
