/*
 * Base for macros that apply a label action to the current page. execute reads and validates the
 * label name, resolves it through the ValueStore only in execute mode, and passes the resulting
 * Label to the subclass's doLabelAction. Errors after the first validation are written to the
 * render-context log instead of failing the render. defferLabelActionToChildren lets subclasses
 * queue the same action for child pages as background jobs.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.ParsedLabelName;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;
import com.brineren.confluence.workflow.tasks.model.WorkflowLabelledActionModel;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractLabelMacro extends AbstractActionMacro {

	@ComponentImport
	protected LabelManager labelManager;

	private QueuedJobManager queuedJobManager;

	public static final String PARAM_0 = "0";
	public static final String PARAM_LABELNAME = "label";
	public static final String PARAM_CHILDREN = "children";

	public abstract void doLabelAction(Label label, AbstractPage page, boolean children) throws WorkflowException;

	@Override
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		// The label comes from the first positional parameter, falling back to "label"; if both
		// are blank, the macro fails.
		String labelName = (String) parameters.get(PARAM_0);
		if (!StringUtils.isNotBlank(labelName)) {
			labelName = (String) parameters.get(PARAM_LABELNAME);
		}

		if (!StringUtils.isNotBlank(labelName)) {
			throw new MacroException("must define a label");
		}

		// Only the exact string "true" turns on children; "TRUE" or "yes" leave it off.
		boolean children = Boolean.TRUE.toString().equals(parameters.get(PARAM_CHILDREN));

		ValueStore valueStore = (ValueStore) renderContext.getParam("valueStore");
		// Names starting with "@" skip this first check, since every name is resolved through the
		// value store below. Syntax errors are reported even outside execute mode, where the macro
		// otherwise renders nothing.
		if ((LabelParser.parse(labelName) == null) && (!labelName.startsWith("@"))) {
			throw new MacroException("invalid label name " + labelName + ": it should not include " +
					LabelParser.getInvalidCharactersAsString());
		} else if (!inExecuteMode(renderContext)) {
			return "";
		}

		try {
			// The resolved name is checked again, so a blank value or one with invalid characters
			// is logged as a WorkflowException rather than thrown.
			labelName = valueStore.getValue(labelName);
			if (StringUtils.isBlank(labelName)) {
				throw new WorkflowException("invalid label name: " + labelName);
			} else if (LabelParser.parse(labelName) == null) {
				throw new WorkflowException("invalid label name " + labelName + ": it should not include " +
						LabelParser.getInvalidCharactersAsString());
			}

			AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
			Label label = makeLabel(labelName);
			doLabelAction(label, page, children);

		} catch (Exception e) {
			logMessage(renderContext, e);
		}

		return "";
	}

	/**
	 * Only Page instances are handled here; other content such as blog posts returns without
	 * queuing. Each job carries the child id, the current user name, the label name, the add flag
	 * and whether an expiry job is running.
	 */
	protected void defferLabelActionToChildren(AbstractPage page, Label label, boolean add) {

		if (!(page instanceof Page)) {
			return;
		}

		List<Page> children = ((Page) page).getChildren();
		for (Page child : children) {
			// queue the label action for every child directly under the page
			if (child.getParent().getId() == page.getId()) {
				queuedJobManager.addToQueue(QueuedJobEntityAccessor.JobType.WORKFLOW_LABELLED_ACTION,
						new WorkflowLabelledActionModel(child.getId(),
								AuthenticatedUserThreadLocal.getUsername(), label.getName(),
								add, WorkflowAuthenticatedUserThreadLocal.isInExpiryJob()));
			}
		}
	}

	/**
	 * Assumes labelName has already passed LabelParser.parse, as execute checks before calling
	 * this.
	 */
	private Label makeLabel(String labelName) {
		ParsedLabelName parsedLabel = LabelParser.parse(labelName);
		return parsedLabel.toLabel();
	}


	public void setLabelManager(LabelManager labelManager) {
		this.labelManager = labelManager;
	}

	public void setQueuedJobManager(QueuedJobManager queuedJobManager) {
		this.queuedJobManager = queuedJobManager;
	}
}
