/*
 * Builds an Instructions object from the title and style parameters and the trimmed raw body, and
 * stores it in the render context under a fixed key. The macro renders nothing. getInstructions
 * reads the object back later from the same render context.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.macros.templates.BaseMacro;
import com.brineren.confluence.workflow.model.Instructions;

import java.util.Map;

public class InstructionsMacro extends BaseMacro {

    /**
     * This key is the only link between execute and getInstructions.
     */
    private static final String INSTRUCTIONS_KEY = "com.brineren.instructions";

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        // NO_RENDER keeps the body as raw text before it is stored.
        return RenderMode.NO_RENDER;
    }

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        String title = getParam(parameters, "title");
        String style = getParam(parameters, "style");

        // Instructions.Style.parse turns the style string into a style value.
        Instructions instructions = new Instructions(title, body.trim(), Instructions.Style.parse(style));
        renderContext.addParam(INSTRUCTIONS_KEY, instructions);
        return "";
    }

    /**
     * The stored parameter is cast back to Instructions. This is null when nothing has been stored
     * under the key in this render context.
     */
    public static Instructions getInstructions(RenderContext renderContext) {
        return (Instructions) renderContext.getParam(INSTRUCTIONS_KEY);
    }
}
