package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

/**
 * A macro that may only run as a workflow action or when another macro calls it (render context
 * parameter "ipc"); rendered anywhere else it fails.
 */
public abstract class IpcMacro extends AbstractActionMacro {

	protected void checkRunMode(RenderContext renderContext) throws MacroException {
		if (!inExecuteMode(renderContext)) {
			throw new MacroException("The " + getName() + " macro can only be used in a workflow action");
		}
	}
}
