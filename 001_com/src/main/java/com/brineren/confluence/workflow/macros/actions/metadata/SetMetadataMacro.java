/*
 * Writes the macro body as a metadata value on one or more pages. The name comes from the first
 * positional parameter, and the body is trimmed unless the trim parameter is false. Its references
 * are resolved first against the render context's value store and then, for each target page,
 * against a value store built for that page. The workflow value accessor then stores the result.
 * Nothing is written to the output.
 */
package com.brineren.confluence.workflow.macros.actions.metadata;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.ipc.ValueAccessor;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.macros.actions.AbstractActionMacro;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetMetadataMacro extends AbstractActionMacro {
	private static final Logger log = LoggerFactory.getLogger(SetMetadataMacro.class);

	@Override
	public boolean hasBody() {
		return true;
	}

	@Override
	protected String getName() {
		return "set-metadata";
	}
	protected static final String TRIM_PARAM = "trim";
	
	private ValueAccessor workflowValueAccessor;
	@Override
	public String execute(Map map, String s, RenderContext renderContext) throws MacroException {
		String name = MapUtils.getString(map, "0");
		boolean trim = MapUtils.getBoolean(map, TRIM_PARAM, true);
		// Target pages are resolved before the name is checked, so that lookup still runs when the
		// macro then throws for a missing name.
		List<AbstractPage> pages = getPagesFromParams(map, renderContext);
		if (!StringUtils.isNotBlank(name)) {
			throw new MacroException("value name not defined");
		}
		ValueStore renderContextValueStore = (ValueStore) renderContext.getParam("valueStore");
		
		AbstractPage renderPage = getAbstractPage(renderContext);
		boolean isValidRenderPage = ((renderPage!=null)&&(renderPage.getSpaceKey()!=null)&&(renderPage.getId()!=0));

		// Besides execute mode, a display render also writes, but only when the render page
		// exists, has a space key and has a nonzero id.
		if (inExecuteMode(renderContext) || (renderContext.getOutputType().equals("display")&&isValidRenderPage)) {
			String value = trim ? s.trim() : s;
			value = renderContextValueStore != null ? renderContextValueStore.replaceReferences(value) : value;
			if (log.isDebugEnabled()) {
				log.debug("setting metadata name: " + name + "  value: " + value +  " on pages: " + pages);
			}
			for (AbstractPage page : pages) {
				ValueStore valueStore;
				// The per-page store keeps the event and properties of the render context store
				// where present, so the second reference pass resolves for that page.
				if (renderContextValueStore != null && renderContextValueStore.getEvent() != null) {
					valueStore = this.valueStoreManager.createValueStore(page, renderContextValueStore.getEvent(), renderContextValueStore.getPropertiesMap());
				} else if (renderContextValueStore != null) {
					valueStore = this.valueStoreManager.createValueStore(page, renderContextValueStore.getPropertiesMap());
				} else {
					valueStore = this.valueStoreManager.createValueStore(page);
				}

				workflowValueAccessor.setValue(valueStore.getPage(), name, valueStore.replaceReferences(value));
			}
		}

		return "";
	}

	public void setWorkflowValueAccessor(ValueAccessor workflowValueAccessor) {
		this.workflowValueAccessor = workflowValueAccessor;
	}
}
