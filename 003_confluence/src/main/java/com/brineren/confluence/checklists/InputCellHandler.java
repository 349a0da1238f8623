/*
 * Points input cells at the inputcell Velocity template with no render mode, leaving other
 * behaviour to MetadataCellHandler.
 */
package com.brineren.confluence.checklists;

import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.checklists.model.Column;

public class InputCellHandler extends MetadataCellHandler {
 
	@Override
	public RenderMode getRenderMode() {
		return null;
	}
	
	public String getTemplate(Column column) {
		return "templates/inputcell.vm";
	}
}
