/*
 * Increments a version-like metadata value on one or more pages. The value name comes from the
 * first positional parameter and the optional increment from the increment parameter. Each target
 * page's current value is rendered, stepped by MetadataUtils.incrementMetadataVersion, and written
 * back through the workflow value accessor. References are resolved against a value store built
 * for that page before the write. The macro writes nothing to the output.
 */
package com.brineren.confluence.workflow.macros.actions.metadata;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.ipc.ValueAccessor;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.macros.actions.AbstractActionMacro;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncrementMetadataMacro extends AbstractActionMacro {
	private static final Logger log = LoggerFactory.getLogger(IncrementMetadataMacro.class);

	@Override
	protected String getName() {
		return "increment-metadata";
	}
	protected static final String INCREMENT_PARAM = "increment";

	private ValueAccessor workflowValueAccessor;
	private InternalWorkflowParameterManager workflowParameterManager;
	@Override
	public String execute(Map map, String s, RenderContext renderContext) throws MacroException {

		// Both parameters are checked before the mode check, so a missing name or an increment
		// without digits throws even when nothing would be written.
		String name = MapUtils.getString(map, "0");
		String increment =  MapUtils.getString(map, INCREMENT_PARAM);
		if (!StringUtils.isNotBlank(name)) {
			throw new MacroException("value name not defined");
		}
		if(StringUtils.isNotBlank(increment)){
			if(!MetadataUtils.hasDigit(increment)){
				throw new MacroException("increment value does not contain any number");
			}
		}
		
		ValueStore renderContextValueStore = (ValueStore) renderContext.getParam("valueStore");
		AbstractPage renderPage = getAbstractPage(renderContext);
		// A render page counts as valid only if it exists, has a space key and has a nonzero id.
		boolean isValidRenderPage = ((renderPage!=null)&&(renderPage.getSpaceKey()!=null)&&(renderPage.getId()!=0));
		if (inExecuteMode(renderContext) || isValidRenderPage) {
			List<AbstractPage> pages = getPagesFromParams(map, renderContext);
			for (AbstractPage page : pages) {
				String value = workflowParameterManager.getRenderedParameter(page, name, renderContext);
				if (StringUtils.isNotBlank(value)) {
					// With no increment the last number is raised by one, so 1.2.3 becomes 1.2.4.
					String newVersion = MetadataUtils.incrementMetadataVersion(increment,value);
					ValueStore valueStore;
					// The new value store copies the event and properties of the render context
					// store when there is one, so references in the new value resolve for this
					// page in the same context.
					if (renderContextValueStore != null && renderContextValueStore.getEvent() != null) {
						valueStore = this.valueStoreManager.createValueStore(page, renderContextValueStore.getEvent(), renderContextValueStore.getPropertiesMap());
					} else if (renderContextValueStore != null) {
						valueStore = this.valueStoreManager.createValueStore(page, renderContextValueStore.getPropertiesMap());
					} else {
						valueStore = this.valueStoreManager.createValueStore(page);
					}
					workflowValueAccessor.setValue(valueStore.getPage(), name, valueStore.replaceReferences(newVersion));
				} else {
					// This page is skipped, and the loop goes on to the pages later in the list.
					log.info("metadata name not defined or empty for this page:" + name);
					continue;
				}

			}
		}

		return "";
	}

	public void setWorkflowValueAccessor(ValueAccessor workflowValueAccessor) {
		this.workflowValueAccessor = workflowValueAccessor;
	}

	public void setWorkflowParameterManager(InternalWorkflowParameterManager workflowParameterManager) {
		this.workflowParameterManager = workflowParameterManager;
	}
}
