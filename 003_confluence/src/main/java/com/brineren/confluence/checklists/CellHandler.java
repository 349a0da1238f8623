/*
 * Builds the HTML and values for one checklist cell. Subclasses say how a column's value is read
 * and written, which wiki render mode applies and which Velocity template wraps the result.
 * makeCell reads the value, derives the sort value and cell id, and renders the value. It then
 * fills the template if there is one and stores all of these on the row. The checklist manager and
 * XHTML service are static and shared by every handler, so they must be set before cells are
 * built.
 */
package com.brineren.confluence.checklists;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.brineren.confluence.checklists.model.Checklist;
import com.brineren.confluence.checklists.model.Column;
import com.brineren.confluence.checklists.model.Row;

import java.util.Map;

public abstract class CellHandler
{
    /**
     * Set through the static setter and read by isReadOnly for columns not stored in rows.
     */
    private static ChecklistManager checklistManager;
    private static XhtmlContent xhtmlContent;

    public abstract String getValue(SpaceContentEntityObject entity, Page page, Column column);

    public abstract void setValue(SpaceContentEntityObject entity, Page page, Column column, String value);

    public String makeSortValue(String value)
    {
        return Checklist.makeSortValue(value);
    }

    public abstract RenderMode getRenderMode();

    public abstract String getTemplate(Column column);

    /**
     * A null render mode leaves the value exactly as stored.
     */
    public String renderValue(SubRenderer subRenderer, RenderContext renderContext, Column column, String value)
    {
        RenderMode renderMode = getRenderMode();

        if (renderMode != null)
            value = subRenderer.render(value, renderContext, renderMode);

        return value;
    }

    /**
     * Label columns get "label_", the row's generic id, "_" and the label name. Other cells join
     * the row id and column id with no separator, so the two ids run together.
     */
    public String makeCellId(Row row, Column column)
    {
        if (column.isLabel())
            return new StringBuffer("label_").append(row.getGenericId()).append("_").append(column.getLabel().getName()).toString();

        return new StringBuffer(row.getId()).append(column.getId()).toString();
    }

    public Map makeContextMap()
    {
        return MacroUtils.defaultVelocityContext();
    }

    public void makeCell(Checklist checklist, Row row, Column column, SubRenderer subRenderer, RenderContext renderContext) throws Exception
    {
        String value = getValue(checklist.getEntity(), row.getPage(), column);

        String sortValue = makeSortValue(value);
        String cellId = makeCellId(row, column);
        String renderedValue = renderValue(subRenderer, renderContext, column, value);
        String template = getTemplate(column);

        // Without a template, the sub-rendered value is stored as the cell's HTML.
        if (template != null)
        {
            Map contextMap = makeContextMap();
            contextMap.put("checklistId", checklist.getId());
            contextMap.put("page", row.getPage());
            contextMap.put("cellId", cellId);
            // The template gets this flag and the raw value, so it can offer editing only when the
            // flag is false.
            contextMap.put("readonly", isReadOnly(checklist.getEntity(), row, column));
            contextMap.put("unrenderedValue", value);                  
            contextMap.put("renderedValueHtml", renderedValue);
            contextMap.put("sortValue", sortValue);
            contextMap.put("column", column);

            renderedValue = VelocityUtils.getRenderedTemplate(template, contextMap);
        }

        // The column key identifies the cell's values within the row.
        row.setValues(column.getKey(), cellId, value, sortValue, renderedValue);
    }

    /**
     * Columns stored in rows follow the row and column flags. Other columns are also read-only
     * when the checklist manager says the entity cannot be edited, which needs setChecklistManager
     * to have been called.
     */
    private boolean isReadOnly(SpaceContentEntityObject entity, Row row, Column column)
    {
        if (column.isStoreInRows())
            return row.isReadOnly() || column.isReadOnly();

        return column.isReadOnly() || !checklistManager.canEdit(entity);
    }

    /**
     * Instance getters return the shared static values.
     */
    public ChecklistManager getChecklistManager()
    {
        return checklistManager;
    }

    public static void setChecklistManager(ChecklistManager checklistManager)
    {
        CellHandler.checklistManager = checklistManager;
    }

    public XhtmlContent getXhtmlContent()
    {
        return CellHandler.xhtmlContent;
    }

    public static void setXhtmlContent(XhtmlContent xhtmlContent)
    {
        CellHandler.xhtmlContent = xhtmlContent;
    }
}
