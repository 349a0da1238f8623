/*
 * Renders a caption by forcing the caption style and clearing the user parameter, then handing all
 * other processing to the inherited message macro.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.messaging.Message;

import java.util.Map;

/**
 * A convenience macro for setting a caption.
 *
 */
public class SetCaptionMacro extends SetMessageMacro {
    public static final String MACRO_NAME = "set-caption";

    @Override
    protected String getName() {
        return MACRO_NAME;
    }

	@Override
    @SuppressWarnings("unchecked")
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		// The caller's parameter map is changed in place, so these two entries override whatever
		// the macro call supplied.
		parameters.put(SetMessageMacro.PARAM_STYLE, Message.MacroParamStyle.CAPTION.param);
		parameters.put(SetMessageMacro.PARAM_USER,null);
        return super.execute(parameters, body, renderContext);
    }
}
