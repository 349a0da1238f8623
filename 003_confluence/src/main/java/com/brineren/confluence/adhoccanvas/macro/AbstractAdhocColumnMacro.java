/*
 * Provides the shared base for the column macros, where each macro turns its parameters into one
 * column rather than into page output. The execute method parses the parameters and asks the
 * subclass for a column through makeColumn. It then applies the width, style and read-only
 * settings that every column has, and records the column in the list tied to the conversion
 * context. Subclasses only choose the column type and read their own extra parameters.
 */
package com.brineren.confluence.adhoccanvas.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.brineren.confluence.adhoccanvas.UnsupportedFeatureException;
import com.brineren.confluence.adhoccanvas.model.AdhocColumn;
import com.brineren.confluence.checklists.ValueManager;

import java.util.Map;

public abstract class AbstractAdhocColumnMacro extends AbstractXhtmlMacro {

    public AbstractAdhocColumnMacro(ValueManager valueManager) {
        super(valueManager);
    }

    /**
     * Subclasses build the column from the parsed parameters and may throw to reject bad input;
     * width, style and read-only are set by execute afterwards, so subclasses should not set them.
     */
    public abstract AdhocColumn makeColumn(ColumnParameters parameters) throws MacroExecutionException;

    @Override
    public String execute(Map<String, String> paramsMap, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // Building the parameters runs the "store" check, so an unsupported option fails here
        // before any column is created.
        ColumnParameters parameters = new ColumnParameters(paramsMap, body, conversionContext);
        AdhocColumn column = makeColumn(parameters);
        column.setWidth(parameters.width);
        column.setStyle(parameters.cssClass);
        column.setReadOnly(parameters.readOnly);
        // The column is stored in the context's list instead of being rendered, which is why the
        // method returns an empty string and the macro adds no markup of its own.
        getAdhocColumsList(conversionContext).add(column);
        return "";
    }

    /**
     * This is an inner class because it is created from the macro's execute method, and each
     * instance holds the settings for one macro call.
     */
    public class ColumnParameters extends MacroParameters {
        String heading;
        boolean readOnly;
        String width;
        String cssClass;
        String body;

        public ColumnParameters(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
            super(params, conversionContext);
            this.body = body;
            // Calls the two-argument get with "0" as the second argument, so heading is read
            // differently from the other settings.
            this.heading = get("heading", "0");
            this.readOnly = getFlag("readonly");
            this.width = get("width");
            this.cssClass = get("class");
            // A store value of "checklist" is rejected in any letter case; any other value, or no
            // value at all, passes.
            if ("checklist".equalsIgnoreCase(get("store"))) {
                throw new UnsupportedFeatureException("'store' parameter not supported in Comala Canvas");
            }
        }

    }


}
