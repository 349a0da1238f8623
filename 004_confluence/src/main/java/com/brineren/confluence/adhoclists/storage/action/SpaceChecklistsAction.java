/*
 * Shows a checklist for a space: either the popular-labels list built from the space or a stored
 * list looked up by its URL-decoded name. execute loads the checklist, builds a view context whose
 * actions and read-only flag follow the user's admin rights, fetches the space filter and renders
 * HTML. If loading fails, it renders an error view for the named list. getChecklists builds the
 * list of tables for selection and records the selected one in currentTable.
 */
package com.brineren.confluence.adhoclists.storage.action;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.brineren.confluence.adhoclists.boards.events.ListCustomSpaceListViewEvent;
import com.brineren.confluence.adhoclists.boards.events.SpaceLastAccessEvent;
import com.brineren.confluence.adhoclists.filter.FilterManager;
import com.brineren.confluence.adhoclists.lists.ChecklistCreator;
import com.brineren.confluence.adhoclists.lists.ChecklistRenderer;
import com.brineren.confluence.adhoclists.lists.model.Checklist;
import com.brineren.confluence.adhoclists.lists.model.ChecklistViewContext;
import com.brineren.confluence.adhoclists.model.Filter;
import com.brineren.confluence.adhoclists.model.TableViewContext;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;
import com.brineren.confluence.adhoclists.storage.AdhocListManager;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceChecklistsAction extends AbstractSpaceTableAction
{
	private static final Logger log = LoggerFactory.getLogger(SpaceChecklistsAction.class);
	protected Checklist checklist;
	protected ChecklistViewContext viewContext;
	protected String renderedChecklistHtml;
	protected AdhocListManager adhocListManager;
	protected ChecklistCreator checklistCreator;
	protected ChecklistRenderer checklistRenderer;
	protected GlobalConfigManager globalConfigManager;
	protected FilterManager filterManager;
        private EventPublisher eventPublisher;        

	@Override
	public String execute() throws Exception
	{
		// The type stays null when no type parameter was sent, so that case defaults to the
		// popular-labels view.
		if (type == null)
		{
			type = Type.POPULAR_LABELS;
		}

		try
		{
                    // The custom-view event is published before loading, so it fires even when the
                    // named list turns out not to exist.
                    if ( type.equals(Type.CUSTOM) )
                    {
                        eventPublisher.publish(new ListCustomSpaceListViewEvent());
                    }

                    checklist = makeChecklist();
                    viewContext = makeViewContext(checklist);
                    Filter filter = filterManager.get(getSpaceKey(), checklist);
                    renderedChecklistHtml = checklistRenderer.renderChecklist(viewContext, checklist, filter);
		}
		catch (AdhocListsException ex)
		{
			if (log.isDebugEnabled())
			{
				log.error("", ex);
			}
			else
			{
				log.error(ex.getMessage());
			}

			// makeChecklist may have thrown before assigning, so a placeholder named after the
			// decoded request name is used. For example, "My%20List" gives "My List".
			if (checklist == null)
			{
				checklist = new Checklist(GeneralUtil.urlDecode(name));
			}
			viewContext = makeViewContext(checklist);
			// The exception is passed instead of a filter, so the renderer shows the error for
			// this list.
			renderedChecklistHtml = checklistRenderer.renderChecklist(viewContext, checklist, ex);
		}
		// Reached after either the success path or the AdhocListsException path, but not when some
		// other exception propagates.
		eventPublisher.publish(new SpaceLastAccessEvent());
		return "success";
	}

	public String doManage() throws Exception
	{
		return this.execute();
	}

	private ChecklistViewContext makeViewContext(Checklist checklist)
	{
		int start = 0;
		// The row limit comes from the global config, the checklist's own maximum and the license
		// state. Rendering always starts at row 0.
		int max = AdhocListsUtils.retrieveMaximumRowsForList(globalConfigManager, checklist.getMaxRows(), getLicenseManager().isLicensed());

		ChecklistViewContext context = new ChecklistViewContext(getSpaceKey(), start, max);
		// Custom lists give admins edit and delete actions, and popular labels give admins copy.
		// Other types get no extra actions.
		if (type == Type.CUSTOM)
		{
			if (isCanAdmin())
			{
				context.addAction(TableViewContext.Action.EDIT);
				context.addAction(TableViewContext.Action.DELETE);
			}
		}
		else if (type == Type.POPULAR_LABELS)
		{
			if (isCanAdmin())
			{
				context.addAction(TableViewContext.Action.COPY);
			}
		}
		context.setType(type.name);
		context.setReadOnly(!isCanAdmin());
		context.setSpaceView(true);
		return context;
	}

	public Checklist makeChecklist() throws AdhocListsException
	{
		if (type == Type.POPULAR_LABELS)
		{
			return checklistCreator.createPopularLabelsChecklist(getSpaceKey());
		}

		// The name arrives URL-encoded, so it is decoded before the lookup. A missing list becomes
		// an AdhocListsException, which execute turns into the error view.
		Checklist checklist = adhocListManager.get(getSpaceKey(), GeneralUtil.urlDecode(name));
		if (checklist == null)
		{
			throw new AdhocListsException("Could not find checklist " + name);
		}
		return checklist;
	}

	public List<NamedTable> getChecklists()
	{
		List<NamedTable> tables = new ArrayList<NamedTable>();
		// The popular-labels entry always comes first, followed by one CUSTOM entry for each
		// stored name in the space.
		tables.add(new NamedTable(getText("adhoclists.checklists.space.default.labels"), Type.POPULAR_LABELS, type == Type.POPULAR_LABELS));
		String spaceKey = getSpaceKey();
		for (String checklistName : adhocListManager.getNames(spaceKey))
		{
			tables.add(new NamedTable(spaceKey, checklistName, Type.CUSTOM, checklistName.equals(GeneralUtil.urlDecode(name))));
		}

		// As a side effect, sets currentTable to the first entry marked current. If none matches,
		// currentTable keeps its previous value.
		for (NamedTable table : tables)
		{
			if (table.isCurrent())
			{
				currentTable = table;
				break;
			}
		}

		return tables;
	}

	public void setAdhocListManager(AdhocListManager adhocListManager)
	{
		this.adhocListManager = adhocListManager;
	}

	public Checklist getChecklist()
	{
		return checklist;
	}

	public ChecklistViewContext getViewContext()
	{
		return viewContext;
	}

	public void setChecklistCreator(ChecklistCreator checklistCreator)
	{
		this.checklistCreator = checklistCreator;
	}

	public void setChecklistRenderer(ChecklistRenderer checklistRenderer)
	{
		this.checklistRenderer = checklistRenderer;
	}

	public String getRenderedChecklistHtml()
	{
		return renderedChecklistHtml;
	}

	public void setGlobalConfigManager(GlobalConfigManager globalConfigManager)
	{
		this.globalConfigManager = globalConfigManager;
	}

	public void setFilterManager(FilterManager filterManager)
	{
		this.filterManager = filterManager;
	}

    public void setEventPublisher(EventPublisher eventPublisher) 
    {
        this.eventPublisher = eventPublisher;
    }
}
