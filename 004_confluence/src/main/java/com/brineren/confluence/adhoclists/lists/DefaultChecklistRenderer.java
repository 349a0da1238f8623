/*
 * Renders checklists to HTML through Velocity templates. For the full view, it resolves the
 * filter, asks the ChecklistResolver for matching pages, and works out whether the current user
 * may add pages. It then builds a template context holding the rows, any cards, the checklist as
 * JSON, the row colour classes, a RowCreator and the rendered description. Row-only rendering uses
 * rows.vm with a smaller context. RowCreator turns each page into cells through one ValueAccessor
 * per column. These methods also write sort type, paging and permission flags onto the shared
 * ChecklistViewContext.
 */
package com.brineren.confluence.adhoclists.lists;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.brineren.confluence.adhoclists.cards.CardManager;
import com.brineren.confluence.adhoclists.cards.model.Cards;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;
import com.brineren.confluence.adhoclists.filter.FilterManager;
import com.brineren.confluence.adhoclists.license.AdhocLicenseManager;
import com.brineren.confluence.adhoclists.lists.accessor.AccessorFactory;
import com.brineren.confluence.adhoclists.lists.accessor.ValueAccessor;
import com.brineren.confluence.adhoclists.lists.model.Cell;
import com.brineren.confluence.adhoclists.lists.model.Checklist;
import com.brineren.confluence.adhoclists.lists.model.ChecklistViewContext;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.ListRows;
import com.brineren.confluence.adhoclists.lists.types.LabelColumn;
import com.brineren.confluence.adhoclists.model.Filter;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.adhoclists.model.StyledColor;
import com.brineren.confluence.adhoclists.storage.serializer.ChecklistJsonSerializer;
import com.brineren.confluence.adhoclists.utils.VelocityPageHelper;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultChecklistRenderer implements ChecklistRenderer
{

    /**
     * Supplies the matching pages; the default resolver also advances the view context's start and
     * hasMore.
     */
    private ChecklistResolver checklistResolver;
    private ChecklistJsonSerializer checklistJsonSerializer;
    private FilterManager filterManager;
    private VelocityPageHelper velocityPageHelper;
    private WikiStyleRenderer wikiStyleRenderer;
    private PermissionManager permissionManager;
    private SpaceManager spaceManager;
    private AdhocLicenseManager licenseManager;
    private CardManager cardManager;

    public DefaultChecklistRenderer(ChecklistResolver checklistResolver, ChecklistJsonSerializer checklistJsonSerializer, FilterManager filterManager, VelocityPageHelper velocityPageHelper, WikiStyleRenderer wikiStyleRenderer, PermissionManager permissionManager, SpaceManager spaceManager, AdhocLicenseManager licenseManager , CardManager cardManager)
    {
        this.checklistResolver = checklistResolver;
        this.checklistJsonSerializer = checklistJsonSerializer;
        this.filterManager = filterManager;
        this.velocityPageHelper = velocityPageHelper;
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
        this.licenseManager = licenseManager;
        this.cardManager = cardManager;
    }

    /**
     * Renders the normal view with no filter; the private overload substitutes an empty Filter for
     * the missing one.
     */
    public String renderChecklist(ChecklistViewContext viewContext, Checklist checklist) throws AdhocListsException
    {
        return renderChecklist(viewContext, checklist, "templates/adhoclists/vm/checklists/checklist.vm", null, false);
    }

    public String renderChecklist(ChecklistViewContext viewContext, Checklist checklist, Filter filter) throws AdhocListsException
    {
        return renderChecklist(viewContext, checklist, "templates/adhoclists/vm/checklists/checklist.vm", filter, false);
    }

    /**
     * Renders the error template instead of the list, so no rows are queried.
     */
    public String renderChecklist(ChecklistViewContext viewContext, Checklist checklist, AdhocListsException exception) throws AdhocListsException
    {
        return renderChecklistError(viewContext, checklist, "templates/adhoclists/vm/checklists/checklist-error.vm", exception);
    }

    public String renderChecklistDesigner(ChecklistViewContext viewContext, Checklist checklist) throws AdhocListsException
    {
        // The designer view is always marked as a preview before it is rendered.
        viewContext.setPreview(true);
        return renderChecklist(viewContext, checklist, "templates/adhoclists/vm/checklists/checklistdesigner.vm", null, true);
    }

    private String renderChecklist(ChecklistViewContext viewContext, Checklist checklist, String template, Filter filter, boolean designerView) throws AdhocListsException
    {		
		
        Filter searchFilter = filter;

        // A null filter becomes a default Filter, so that resolve and the later getDepth call have
        // an object to work on.
        if (searchFilter == null)
        {
            searchFilter = new Filter();
        }

        // The sort type must be set before getRows, because the resolver builds its ORDER BY
        // clause from the view context's sort type.
        viewContext.setSortType(checklist.getSortType());

        ResolvedFilter resolvedFilter = filterManager.resolve(searchFilter, viewContext);

        List<SpaceContentEntityObject> pages = checklistResolver.getRows(viewContext, resolvedFilter);

        // This runs after resolve, so a space key set on the filter decides whether rows may be
        // added here.
        viewContext.setUserCanAddPages(canCreatePages(viewContext, resolvedFilter, checklist));
				
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.put("pages", pages);
		
		// Cards are looked up only when the view has a page. The "cards" key and the checklist
		// flag are set only if at least one card exists.
		if (viewContext.getPage() != null) {
			Cards cards = cardManager.getCards(viewContext.getPage(), checklist.getId());
			if (cards.size() > 0) {
				viewContext.setChecklist(true);
				contextMap.put("cards", cards);
			}
		}
		
        contextMap.put("checklist", checklist);
        contextMap.put("rowClasses", makeRowColorClasses(checklist));
        contextMap.put("rowCreator", makeRowCreator(viewContext.isReadOnly(), checklist.getColumns()));
        String json = checklistJsonSerializer.serialize(checklist);
        contextMap.put("jsonChecklist", json);
        contextMap.put("viewContext", viewContext);
        // The depth is copied from the caller's filter only after getRows has run, so it changes
        // what the template sees but not the query that was just made.
        resolvedFilter.setDepth(searchFilter.getDepth());
        contextMap.put("filter", resolvedFilter);
        contextMap.put("helper", velocityPageHelper);
        contextMap.put("licenseManager", licenseManager);
        contextMap.put("descriptionHtml", renderDescription(checklist));
		
		

        // Any failure inside template rendering is rethrown wrapped in AdhocListsException.
        try
        {
            return VelocityUtils.getRenderedTemplate(template, contextMap);
        }
        catch (Exception e)
        {
            throw new AdhocListsException(e);
        }
    }

    private boolean canCreatePages(ChecklistViewContext viewContext, ResolvedFilter resolvedFilter, Checklist checklist)
    {
        // Adding pages needs all of the following: a writable view, a checklist that allows rows,
        // a filter space equal to the view's space, and create permission in that space.
        if (viewContext.isReadOnly())
        {
            return false;
        }

        if (!checklist.canAddRows())
        {
            return false;
        }

        // A blank filter space falls back to the view's space, so the comparison below passes. For
        // example, filter "DOC" against view "DEV" returns false. The view's space key must not be
        // null.
        String spaceKey = TextUtils.stringSet(resolvedFilter.getSpaceKey()) ? resolvedFilter.getSpaceKey() : viewContext.getSpaceKey();
        if (!viewContext.getSpaceKey().equals(spaceKey))
        {
            return false;
        }

        Space space = spaceManager.getSpace(spaceKey);
        // Checks whether the user on the current thread may create a Page in the resolved space.
        return permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.get(), space, Page.class);
    }

    private String renderDescription(Checklist checklist)
    {
        String description = checklist.getDescription();
        // Description wiki markup is converted to XHTML with a fresh PageContext. A null or empty
        // description yields "".
        return TextUtils.stringSet(description) ? wikiStyleRenderer.convertWikiToXHtml(new PageContext(), description) : "";
    }

    /**
     * The error context carries only the checklist, its JSON, the exception and the view context:
     * no rows, filter or helper.
     */
    private String renderChecklistError(ChecklistViewContext viewContext, Checklist checklist, String template, AdhocListsException exception) throws AdhocListsException
    {
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        String json = checklistJsonSerializer.serialize(checklist);
        contextMap.put("jsonChecklist", json);
        contextMap.put("checklist", checklist);
        contextMap.put("exception", exception);
        contextMap.put("viewContext", viewContext);

        try
        {
            return VelocityUtils.getRenderedTemplate(template, contextMap);
        }
        catch (Exception e)
        {
            throw new AdhocListsException(e);
        }
    }

    /**
     * Loads one batch of rows under a given parent. Setting the parent page makes the resolver
     * restrict the query to that page's descendants. The returned ListRows carries the start and
     * hasMore values that getRows wrote back onto the view context.
     */
    public ListRows renderPages(ChecklistViewContext viewContext, Checklist checklist, Filter filter, Page parent) throws AdhocListsException
    {
        viewContext.setSortType(checklist.getSortType());
        ResolvedFilter resolvedFilter = filterManager.resolve(filter, viewContext);
        resolvedFilter.setParentPage(parent);
        List<SpaceContentEntityObject> pages = checklistResolver.getRows(viewContext, resolvedFilter);

        String rowsHtml = renderPages(viewContext, checklist, pages);

        return new ListRows(rowsHtml, viewContext.getStart(), viewContext.isHasMore());
    }

    public String renderPage(ChecklistViewContext viewContext, Checklist checklist, AbstractPage page) throws AdhocListsException
    {
        // A single page is wrapped in a one-element list so that it goes through the same rows
        // template.
        List<SpaceContentEntityObject> pages = new ArrayList<SpaceContentEntityObject>(1);
        pages.add(page);
        return renderPages(viewContext, checklist, pages);
    }

    /**
     * Shares the rows.vm template with both public row methods. Its context has no cards, filter,
     * row classes or description.
     */
    private String renderPages(ChecklistViewContext viewContext, Checklist checklist, List<SpaceContentEntityObject> pages) throws AdhocListsException
    {
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.put("pages", pages);
        contextMap.put("checklist", checklist);
        contextMap.put("rowCreator", makeRowCreator(viewContext.isReadOnly(), checklist.getColumns()));
        contextMap.put("viewContext", viewContext);
        contextMap.put("helper", velocityPageHelper);
		
		
        try
        {
            return VelocityUtils.getRenderedTemplate("templates/adhoclists/vm/checklists/rows.vm", contextMap);
        }
        catch (Exception e)
        {
            throw new AdhocListsException(e);
        }
    }

    /**
     * Builds one entry for each LabelColumn that has a non-empty colour. Other column types are
     * skipped.
     */
    private List<RowColorClass> makeRowColorClasses(Checklist checklist)
    {
        List<RowColorClass> classes = new ArrayList<RowColorClass>();
        for (Column column : checklist.getColumns())
        {
            if (column instanceof LabelColumn)
            {
                LabelColumn labelColumn = (LabelColumn) column;
                if (TextUtils.stringSet(labelColumn.getColor()))
                {
                    // If building the CSS class or the StyledColor throws, that column's entry is
                    // dropped instead of failing the whole render.
                    try
                    {
                        classes.add(new RowColorClass(labelColumn.getValueType().getLabelCssClass(), labelColumn.getColor()));
                    }
                    catch (Exception e)
                    {
                        //just ignore it
                    }
                }
            }
        }
        return classes;
    }

    /**
     * Creates one accessor per column, in column order, so each row's cell list lines up with
     * checklist.getColumns().
     */
    private RowCreator makeRowCreator(boolean readOnly, List<Column> columns)
    {
        List<ValueAccessor> accessors = new ArrayList<ValueAccessor>(columns.size());
        for (Column column : columns)
        {
            accessors.add(AccessorFactory.makeValueAccessor(column));
        }
		
		
        return new RowCreator(readOnly, accessors);
    }

    /**
     * Pairs a label CSS class with its colour, parsed into a StyledColor, for the template's row
     * styling.
     */
    public static class RowColorClass
    {
        private String className;
        private StyledColor color;

        public RowColorClass(String className, String color)
        {
            this.className = className;
            this.color = new StyledColor(color);
        }

        public String getClassName()
        {
            return className;
        }

        public StyledColor getColor()
        {
            return color;
        }
    }

    /**
     * This is a non-static inner class because Row needs the enclosing renderer's
     * permissionManager. Templates receive it as "rowCreator".
     */
    public class RowCreator
    {
		
		
        List<ValueAccessor> accessors;

        private boolean readOnly;

        public RowCreator(boolean readOnly, List<ValueAccessor> accessors)
        {
			
			
            this.accessors = accessors;
            this.readOnly = readOnly;
        }

        /**
         * Returns one cell per accessor, each flagged empty, in the same column order as real
         * rows.
         */
        public List<Cell> makeEmptyCells()
        {
            List<Cell> cells = new ArrayList<Cell>(accessors.size());
            for (ValueAccessor accessor : accessors)
            {
                Cell cell = accessor.getEmptyCell();
                cell.setEmpty(true);
                cells.add(cell);
            }
            return cells;
        }

        /**
         * Without a card, each accessor's getCell receives null as the card.
         */
        public Row makeRow(SpaceContentEntityObject ceo)
        {
            return new Row(ceo, null);
        }
		
		public Row makeRow(SpaceContentEntityObject ceo, ResolvedCard card)
        {
            return new Row(ceo, card);
        }

        public List<ValueAccessor> getAccessors()
        {
            return accessors;
        }

        public class Row
        {
            private List<Cell> cells;
            private StringBuffer labelClasses;


            /**
             * Builds the cells for one page and collects the CSS classes those cells report.
             */
            public Row(SpaceContentEntityObject ceo, ResolvedCard card)
            {
                cells = new ArrayList<Cell>(accessors.size());
                labelClasses = new StringBuffer();
                // Edit permission is checked once per row for the current user against this
                // specific page.
                boolean canEdit = permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, ceo);

                for (ValueAccessor accessor : accessors)
                {
                    Cell cell = accessor.getCell(ceo, card);
                    // A cell is read-only if the view is read-only, the column is read-only, or
                    // the user cannot edit the page. For example, a writable view and column still
                    // give a read-only cell without EDIT permission.
                    cell.setReadOnly(readOnly || accessor.getColumn().isReadOnly() || !canEdit);

                    String cssClass = cell.getCssClass();
                    if (cssClass != null)
                    {
                        // Classes are joined with a trailing space, so cells reporting "a" and "b"
                        // yield "a b ".
                        labelClasses.append(cssClass).append(" ");
                    }
                    cells.add(cell);
                }
            }

            public List<Cell> getCells()
            {
                return cells;
            }

            public StringBuffer getLabelClasses()
            {
                return labelClasses;
            }
        }
    }

}
