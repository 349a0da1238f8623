/*
 * Configures a column as a page-reference column linking each row's page. parseColumnParameters
 * sets the column type and type name, and uses the destination parameter to decide whether the
 * link goes to the page editor.
 */
package com.brineren.confluence.checklists.macro;

import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoccanvas.macro.AdhocCanvasColumn;
import com.brineren.confluence.adhoccanvas.macro.AdhocPageRefColumnMacro;
import com.brineren.confluence.checklists.ValueManager;
import com.brineren.confluence.checklists.model.Column;
import com.brineren.confluence.checklists.model.ColumnType;

import java.util.Map;

@AdhocCanvasColumn(AdhocPageRefColumnMacro.class)
public class ChecklistPageRefMacro extends AbstractColumnMacro {

    private static final String PARAM_DESTINATION = "destination";
    
    private static final String DESTINATION_EDIT = "edit";

    public ChecklistPageRefMacro(ValueManager valueManager, PluginAccessor pluginAccessor)
    {
        super( valueManager, pluginAccessor );
    }

    @Override
    public void parseColumnParameters( Page page, @SuppressWarnings( "rawtypes" ) Map parameters,
            String body, Column column) throws MacroException {
        column.setType( Column.TYPE_PAGEREF );
        column.setTypeName( ColumnType.PAGEREF.typeName);
        // Read raw, without keyword replacement. Only "edit", in any case, turns on the edit link;
        // an absent value or any other value, such as "view", leaves it off.
        String destination = (String) parameters.get(PARAM_DESTINATION);
        if (DESTINATION_EDIT.equalsIgnoreCase(destination)) {
            column.setEditLink(true);
        } else {
            column.setEditLink(false);
        }
    }

}
