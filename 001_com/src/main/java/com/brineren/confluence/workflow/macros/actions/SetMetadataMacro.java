/*
 * Stores the macro body, trimmed or raw, as a named value on each page chosen by the macro
 * parameters, and renders nothing. It acts only in execute mode, or when rendering for display on
 * a page with a space key and non-zero id. For each target page it builds a value store, reusing
 * the event and properties of a store found in the render context when one is present. It then
 * resolves references in the value against that store and writes the result through the injected
 * value accessor.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.ipc.ValueAccessor;
import com.brineren.confluence.workflow.ValueStore;
import com.opensymphony.util.TextUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

/**
 * Write metadata to a collection of pages
 */
public class SetMetadataMacro extends AbstractActionMacro {

    private static final Logger log = Logger.getLogger(SetMetadataMacro.class);

    protected static final String TRIM_PARAM = "trim";

    public boolean hasBody() {
        return true;
    }
	
    protected String getName() {
        return "set-metadata";
    }
    
    /**
	 * {@inheritDoc}
	 */
    @SuppressWarnings("unchecked")
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        // The value name comes from the first unnamed parameter, keyed "0".
        String name = MapUtils.getString(parameters, "0");
        // Trimming defaults to true, so surrounding whitespace is dropped unless trim is set to
        // false.
        boolean trim = MapUtils.getBoolean(parameters, TRIM_PARAM, Boolean.valueOf(true));
        List<AbstractPage> pages = getPagesFromParams(parameters, renderContext);
        if(!TextUtils.stringSet(name))
            throw new MacroException("value name not defined");

        ValueStore renderContextValueStore = (ValueStore) renderContext.getParam("valueStore");
        AbstractPage renderPage = getAbstractPage(renderContext);
        boolean isValidRenderPage = renderPage != null && renderPage.getSpaceKey() != null && renderPage.getId() != 0;
        // Because && binds tighter than ||, display output needs a valid page, but execute mode
        // does not.
        if (inExecuteMode(renderContext) || renderContext.getOutputType().equals("display") && isValidRenderPage) {
            String value = trim ? body.trim() : body;
            if(log.isDebugEnabled()) {
                log.debug("setting metadata name: "+name+"  value: "+value+" on pages: "+pages);
            }

            for (AbstractPage page : pages) {
                ValueStore valueStore;
                // Uses the context store's event and properties, then its properties alone, then a
                // fresh store.
                if (renderContextValueStore != null && renderContextValueStore.getEvent() != null) {
                    valueStore = valueStoreManager.createValueStore(page, renderContextValueStore.getEvent(), renderContextValueStore.getPropertiesMap());
                } else if (renderContextValueStore != null) {
                    valueStore = valueStoreManager.createValueStore(page, renderContextValueStore.getPropertiesMap());
                } else {
                    valueStore = valueStoreManager.createValueStore(page);
                }
                // References are resolved per page, because each store is built for its own page.
                workflowValueAccessor.setValue(valueStore.getPage(), name, valueStore.replaceReferences(value));
            }
        }

        // Output is always empty because the macro works only through side effects.
        return "";
    }

    private ValueAccessor workflowValueAccessor;
    public void setWorkflowValueAccessor(ValueAccessor workflowValueAccessor) {
        this.workflowValueAccessor = workflowValueAccessor;
    }
}
