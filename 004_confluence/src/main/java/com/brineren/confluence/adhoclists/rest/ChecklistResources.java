/*
 * Serves the REST endpoints under /lists that drive the list tables: choosing a list, previewing
 * it, loading and editing it in the editor, paging its rows, adding a page through it, saving it
 * with its filter, and rendering column forms and single pages. Each endpoint builds an anonymous
 * command (space, content, page, table, column or plain variant), puts its work in doInCommand,
 * and starts it with execute and the path id, key or request body. The managers, serializer and
 * template helpers passed up to the abstract base are shared with the fields declared here.
 * Several endpoints turn the labels, parent and depth query values into a Filter, and each parses
 * depth leniently.
 */
package com.brineren.confluence.adhoclists.rest;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.brineren.confluence.adhoclists.boards.BoardValidator;
import com.brineren.confluence.adhoclists.boards.events.ListPageCreatedEvent;
import com.brineren.confluence.adhoclists.condition.RestCondition;
import com.brineren.confluence.adhoclists.filter.FilterManager;
import com.brineren.confluence.adhoclists.lists.ChecklistCreator;
import com.brineren.confluence.adhoclists.lists.ChecklistHandler;
import com.brineren.confluence.adhoclists.lists.ChecklistRenderer;
import com.brineren.confluence.adhoclists.lists.model.Checklist;
import com.brineren.confluence.adhoclists.lists.model.ChecklistViewContext;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.ListRows;
import com.brineren.confluence.adhoclists.lists.model.PageValueType;
import com.brineren.confluence.adhoclists.lists.types.PageColumn;
import com.brineren.confluence.adhoclists.lists.types.Types;
import com.brineren.confluence.adhoclists.model.Filter;
import com.brineren.confluence.adhoclists.model.Styles;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;
import com.brineren.confluence.adhoclists.rest.PermissionRequired.Type;
import com.brineren.confluence.adhoclists.storage.AdhocListManager;
import com.brineren.confluence.adhoclists.storage.serializer.ChecklistSerializer;
import com.brineren.confluence.adhoclists.templates.AdhocTemplateManager;
import com.brineren.confluence.adhoclists.templates.model.AdhocTemplate;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;
import com.google.common.collect.Sets;
import com.opensymphony.util.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@Path("/lists")
public class ChecklistResources extends AbstractChecklistResources
{
	
	/**
	 * Written to only when a depth query value cannot be parsed as an integer, in any of the four
	 * endpoints that read depth.
	 */
	private static final Logger	log	= LoggerFactory.getLogger(ChecklistResources.class);
	
	private final ChecklistRenderer checklistRenderer;
	private final AdhocListManager adhocListManager;
	private final ChecklistCreator checklistCreator;
	private final ChecklistHandler checklistHandler;
	/**
	 * Used only by renderPage, to convert a page body for preview output.
	 */
	private final Renderer viewRenderer;
	/**
	 * Read only in editChecklist, to supply the configured maximum number of list rows to the
	 * editor template.
	 */
	private final GlobalConfigManager globalConfigManager;
	/**
	 * Publishes only the ListPageCreatedEvent, once addPageHtml has created a page and attached
	 * its labels.
	 */
	private final EventPublisher eventPublisher;

	public ChecklistResources(
			PageManager pageManager,
			SpaceManager spaceManager,
			PermissionManager permissionManager,
			LabelManager labelManager,
			FilterManager filterManager,
			@Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
			AdhocTemplateManager adhocTemplateManager,
			PageTemplateManager pageTemplateManager,
			I18nResolver i18nResolver,
			RestCondition restCondition,
			BoardValidator boardValidator,
			@Qualifier("checklistJsonSerializer") ChecklistSerializer checklistSerializer,
			ChecklistRenderer checklistRenderer, 
			AdhocListManager adhocListManager, 
			ChecklistCreator checklistCreator,
			ChecklistHandler checklistHandler,
			Renderer viewRenderer,
			GlobalConfigManager globalConfigManager,
			EventPublisher eventPublisher)
	{
		// The base keeps these collaborators; pageManager, labelManager, filterManager,
		// adhocTemplateManager and checklistSerializer are used below through it.
		super(pageManager, spaceManager, permissionManager, labelManager, filterManager,
				contentEntityManager, adhocTemplateManager, pageTemplateManager, i18nResolver,
				restCondition, boardValidator, checklistSerializer);
		this.checklistRenderer = checklistRenderer;
		this.adhocListManager = adhocListManager;
		this.checklistCreator = checklistCreator;
		this.checklistHandler = checklistHandler;
		this.viewRenderer = viewRenderer;
		this.globalConfigManager = globalConfigManager;
		this.eventPublisher = eventPublisher;
	}

	
	/**
	 * Renders the list-selection dialog: the space's stored list names, the bundled list names and
	 * the filter settings.
	 */
	@GET
	@Path("/{spaceKey}/select")
	@Produces(MediaType.TEXT_PLAIN)
	@PermissionRequired(permissionTypes = {Type.VIEW, Type.CREATEPAGE, Type.SHOWLIST})
    public Response select(
    		@PathParam("spaceKey") final String spaceKey,
    		@QueryParam("name") final String name,
    		@QueryParam("parent") final String parent,
    		@QueryParam("filterspacekey") final String filterSpaceKey,
    		@QueryParam("labels") final String labels,
    		@QueryParam("depth") final String depth,
    		@QueryParam("allSpaces") final boolean allSpaces)
	{
		return new SpaceRestCommand()
		{
			@Override
			protected Response doInCommand(Space space) throws AdhocListsException
			{
				Map<String, Object> context = new HashMap<String, Object>();
				context.put("spaceLists", adhocListManager.getNames(space.getKey()));
				// The bundled names are wrapped read-only so the template cannot change the list
				// the manager returned.
				context.put("pageLists", Collections.unmodifiableList(adhocListManager.getBundledNames()));
				context.put("name", name);
				// An empty filterspacekey falls back to the path key. For example, path DOC with
				// no filterspacekey gives "DOC" here, while the Filter below still gets the empty
				// value.
				context.put("spaceKey", TextUtils.stringSet(filterSpaceKey) ? filterSpaceKey : spaceKey);
				context.put("pageFilter", true);
				context.put("allSpaces", allSpaces);
				
				Filter filter = new Filter();
				filter.setLabels(getLabels(labels));
				filter.setParent(parent);
				filter.setSpaceKey(filterSpaceKey);
				filter.setAllSpaces(allSpaces);
				// Depth is optional; a value such as "two" is logged and skipped, so this call
				// never sets depth on the filter.
				if (TextUtils.stringSet(depth))
				{
					try
					{
						filter.setDepth(Integer.parseInt(depth));
					}
					catch (NumberFormatException e)
					{
						log.error("depth incorrect : ", e);
					}
				}
				context.put("filter", filter);
					
				// Returned as plain text; the dialog markup comes entirely from the selectlist
				// template.
				return Response.ok(renderTemplateHtml("/templates/adhoclists/vm/checklists/rte/selectlist.vm", context)).build();
			}
		}.execute(spaceKey);
	}
	
	/**
	 * Renders a short preview of a list for the chooser.
	 */
	@GET
	@PermissionRequired(permissionTypes = {Type.VIEW, Type.SHOWLIST})
	@Path("/{spaceKey}/namedpreview")
	@Produces(MediaType.TEXT_PLAIN)
	public Response previewTemplate(
			final @PathParam("spaceKey") String spaceKey, 
			final @QueryParam("name") String name,
			final @QueryParam("space") boolean spaceList,
			final @QueryParam("popularLabels") boolean popularLabels)
	{
		return new SpaceRestCommand()
		{
			@Override
			protected Response doInCommand(Space space) throws AdhocListsException
			{
				Checklist checklist = null;
				
				// The source is chosen in order. space=true loads the space's list by name even if
				// popularLabels is also true. popularLabels builds a list for the path space.
				// Otherwise the bundled list of that name is used.
				if (spaceList)
				{
					checklist = adhocListManager.get(spaceKey, name);
				}
				else if (popularLabels)
				{
					checklist = checklistCreator.createPopularLabelsChecklist(spaceKey);
				}
				else
				{
					checklist = adhocListManager.get(name);
				}
				
				if (checklist != null)
				{
					// The last two arguments sit where getRowsHtml passes its start and count
					// query values, so the preview asks for 5 rows from row 0.
					ChecklistViewContext viewContext = new ChecklistViewContext(spaceKey, 0, 5);
					viewContext.setPreview(true);
					// A fresh Filter is passed, so the preview is not narrowed by any labels,
					// parent or depth.
					return Response.ok(checklistRenderer.renderChecklist(viewContext, checklist, new Filter())).build();
				}
				else
				{
					// Any source that yields null, such as an unknown name, ends here instead of
					// rendering.
					throw new AdhocListsException("Invalid list name "+name);
				}
			}
		}.execute(spaceKey);
	}
	
	/**
	 * Returns a list's serialized table for the content being edited; the space key is taken from
	 * that content.
	 */
	@GET
	@Path("/{contentId}/get")
	@Produces(MediaType.TEXT_PLAIN)
	@PermissionRequired(permissionTypes = {Type.VIEW, Type.EDIT, Type.SHOWLIST})
	public Response get(
			final @PathParam("contentId") long contentId,
			final @QueryParam("name") String name,
			final @QueryParam("space") String deprecatedParamSpaceList,
			final @QueryParam("popularLabels") boolean popularLabels,
			final @QueryParam("empty") boolean empty,
			final @QueryParam("listMarkup") String listMarkup)
	{
		return new ContentRestCommand()
		{
			@Override
			protected Response doInCommand(ConfluenceEntityObject ceo) throws AdhocListsException
			{
				String spaceKey = getSpaceKey(ceo);
				Checklist checklist = null;
				// empty wins over the other sources: a new table with a single view-link page
				// column, named by the list manager for this content.
				if (empty)
				{
					checklist = new Checklist();
					checklist.addColumn(new PageColumn(PageValueType.Type.VIEWLINK));
					checklist.setName(adhocListManager.getNewTableName(ceo));
				}
				else if (TextUtils.stringSet(listMarkup))
				{
					// Markup from the editor is parsed as given; a null result is reported as
					// invalid markup rather than falling back to a stored list.
					checklist = checklistSerializer.deserialize(listMarkup);
					if (checklist == null)
						throw new AdhocListsException("Invalid list markup");		
				}
				else if (popularLabels)
				{
					checklist = checklistCreator.createPopularLabelsChecklist(getSpaceKey(ceo));
				}
				else
				{
					// A list stored in the content's space shadows a bundled list of the same
					// name; the bundled one is tried only when the space has none.
					checklist = adhocListManager.get(spaceKey, name);
					if (checklist == null)
					{
						checklist = adhocListManager.get(name);
					}
				}
				
				if (checklist != null)
				{
					// Serialized by the base's serializeTable.
					return Response.ok(serializeTable(checklist)).build();
				}
				else
				{
					throw new AdhocListsException("Invalid checklist "+name);
				}
			}
		}.execute(contentId);
	}

	
	/**
	 * Renders the list designer for a table posted as JSON, with the filter and template choices
	 * the editor needs.
	 */
	@POST
	@Path("/{contentId}/edit")
	@PermissionRequired(permissionTypes = { Type.VIEW, Type.EDIT, Type.SHOWLIST })
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces(MediaType.TEXT_PLAIN)
	public Response editChecklist(
			final @PathParam("contentId") long contentId,
			final @QueryParam("parent") String parent,
			final @QueryParam("filterspacekey") String filterSpaceKey,
			final @QueryParam("labels") String labels,
			final @QueryParam("depth") String depth,
			String jsonTable)
	{
		return new ContentRestCommand()
		{
			@Override
			protected Response doInCommand(ConfluenceEntityObject ceo) throws AdhocListsException
			{
				Checklist checklist = deserializeTable(jsonTable);
				if (checklist == null)
					throw new AdhocListsException("error parsing checklist " + jsonTable);

				Map<String, Object> context = new HashMap<String, Object>();

				// The same start 0 and count 5 as the preview; its space key also picks the space
				// templates further down.
				ChecklistViewContext viewContext = new ChecklistViewContext(getSpaceKey(ceo), 0, 5);
				// The designer HTML is rendered before the description is cleared, so it still
				// sees the posted description.
				context.put("renderedChecklistHtml", checklistRenderer.renderChecklistDesigner(viewContext, checklist));
				// Clearing it here keeps the description out of the serialized markup, and the
				// template's checklist object also sees null.
				checklist.setDescription(null);
				context.put("checklistMarkup", checklistSerializer.serialize(checklist));

				context.put("checklist", checklist);

				Filter filter = new Filter();
				filter.setParent(parent);
				filter.setSpaceKey(filterSpaceKey);
				filter.setLabels(getLabels(labels));
				if (TextUtils.stringSet(depth))
				{
					try
					{
						filter.setDepth(Integer.parseInt(depth));
					}
					catch (NumberFormatException e)
					{
						log.error("depth incorrect : ", e);
					}
				}

				// Loaded from global configuration on every call, so a config change is picked up
				// by the next edit.
				int defaultMaxRows = globalConfigManager.loadGlobalConfig().getMaxListRows();

				context.put("spaceKey", TextUtils.stringSet(filterSpaceKey) ? filterSpaceKey : getSpaceKey(ceo));
				context.put("filter", filter);
				context.put("styles", Styles.getInstance());
				context.put("pageFilter", true);
				// A null key asks for the global page templates, and the content's space key for
				// that space's templates.
				context.put("globalTemplates", adhocTemplateManager.getPageTemplateNames(null));
				context.put("spaceTemplates", adhocTemplateManager.getPageTemplateNames(viewContext.getSpaceKey()));
				context.put("defaultMaxRows", defaultMaxRows);
				String response = renderTemplateHtml("/templates/adhoclists/vm/checklists/rte/editchecklist.vm", context);
				return Response.ok(response).build();

			}
		}.execute(contentId);
	}

	
	/**
	 * Renders one page of rows for a list posted as JSON; the table command hands the parsed
	 * Checklist to doInCommand.
	 */
	@POST
	@Path("/rows")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@PermissionRequired(permissionTypes = { Type.VIEW })
	public Response getRowsHtml(
			final @QueryParam("spaceKey") String spaceKey,
			final @QueryParam("start") int start,
			final @QueryParam("count") int count,
			final @QueryParam("labels") String labels,
			final @QueryParam("parent") long filterParentId,
			final @QueryParam("depth") String depth,
			String jsonChecklist)
	{
		return new TableRestCommand()
		{
			@Override
			protected Response doInCommand(Checklist checklist) throws AdhocListsException
			{
				ChecklistViewContext viewContext = new ChecklistViewContext(spaceKey, start, count);
				// The filter starts from the labels and is limited to the query space key; depth
				// is applied as in the other endpoints.
				Filter filter = new Filter(getLabels(labels));
				filter.setSpaceKey(spaceKey);
				if (TextUtils.stringSet(depth))
				{
					try
					{
						filter.setDepth(Integer.parseInt(depth));
					}
					catch (NumberFormatException e)
					{
						log.error("depth incorrect : ", e);
					}
				}
				Page parent = null;
				// JAX-RS gives a missing primitive parent parameter the value 0, so 0 or less
				// means rows are not limited to a parent page.
				if (filterParentId > 0)
				{
					parent = (Page) getPage(filterParentId);
				}
				// The ListRows object is returned as the JSON body.
				ListRows renderedRows = checklistRenderer.renderPages(viewContext, checklist, filter, parent);
				return Response.ok(renderedRows).build();
			}
		}.execute(jsonChecklist);
	}

	/**
	 * Creates a new page in the space from the list's template and returns its rendered row.
	 */
	@POST
	@Path("/{spaceKey}/addpage")
	@Produces(MediaType.TEXT_PLAIN)
	@Consumes(MediaType.APPLICATION_JSON)
	@PermissionRequired(permissionTypes = { Type.VIEW, Type.CREATEPAGE })
	public Response addPageHtml(
			final @PathParam("spaceKey") String spaceKey,
			final @QueryParam("pageId") long parentId,
			final @QueryParam("filterLabels") String filterLabels,
			final @QueryParam("title") String title,
			Map<String, String> formParam)
	{
		return new SpaceRestCommand()
		{
			@Override
			protected Response doInCommand(Space space) throws AdhocListsException
			{
				// A pageId of 0 or less creates the page without a parent.
				Page parent = parentId > 0L ? (Page) getPage(parentId) : null;
				// The title is checked against the space first, so a duplicate title returns a 400
				// with the localized message and creates no page.
				if (pageManager.getPage(space.getKey(), title) != null)
				{
					throw new AdhocListsRestException(400, 
							ConfluenceActionSupport.getTextStatic(
									"adhoclists.checklists.error.duplicate-page", 
									new String[]{title}));
				}
				
				// The form body carries two entries: the list JSON under "checklist" and the
				// excerpt text under "excerpt".
				String jsonChecklist = formParam.get("checklist");
				String excerpt = formParam.get("excerpt");
				
				Checklist checklist = deserializeTable(jsonChecklist);
				
				// Labels collected in a set, so a label repeated in filterLabels is added only
				// once.
				Set<Label> labels = Sets.newHashSet();
				for (String filterLabel : getLabels(filterLabels))
				{
					labels.add(new Label(filterLabel));
				}
				
				// The template is looked up by the path space key and the template name stored in
				// the posted list.
				AdhocTemplate template = adhocTemplateManager.getTemplate(spaceKey, checklist.getTemplateName());
				
				Page page = null;
				if (template != null)
				{
					// Only a template that declares an "excerpt" variable receives the cleaned
					// excerpt before merging.
					AdhocTemplate.TemplateVariable excerptVariable = template.getVariable("excerpt");
					if (excerptVariable != null)
					{
						excerptVariable.setValue(AdhocListsUtils.clean(excerpt));
					}
					
					String body = adhocTemplateManager.mergeTemplateVariables(template, space.getKey());
					// The page template's own labels are added to the filter labels, so the new
					// page carries both.
					labels.addAll(template.getPageTemplate().getLabels());

					BodyContent bodyContent = new BodyContent();
					bodyContent.setBody(body);
					
					page = checklistHandler.createPage(space, title, bodyContent, parent);
				}
				else // default template
				{					
					String body = null;										
					
					// Without a template, a non-empty excerpt is wrapped in wiki excerpt markers,
					// the cleaned text between "{excerpt}" and "{excerpt}" plus a newline. With no
					// excerpt the body passed on is null.
					if (TextUtils.stringSet(excerpt))
					{
						body = "{excerpt}" + AdhocListsUtils.clean(excerpt) + "{excerpt}\n";		
					}
					
					page = checklistHandler.createPageWikiBody(space, title, body, parent);
				}
				
				// The new page is reloaded by id before labels are attached; if the reload returns
				// null, no labels are added.
				Page thePage = pageManager.getPage(page.getId());
				// add labels
				for (Label label : labels)
				{
					// Labels the page already has are skipped.
					if (thePage != null && !thePage.getLabels().contains(label))
					{
						// An existing stored label is reused; only when none exists is the new
						// Label passed in.
						Label persistedLabel = labelManager.getLabel(label);
						labelManager.addLabel(thePage, persistedLabel != null ? persistedLabel : label);
					}
				}
				
				// Published after the page is created and labelled.
				eventPublisher.publish(new ListPageCreatedEvent());
				
				// Count 1, since only the new page's row is rendered and returned.
				ChecklistViewContext viewContext = new ChecklistViewContext(spaceKey, 0, 1);
				String renderedRows = checklistRenderer.renderPage(viewContext, checklist, page);
					
				return Response.ok(renderedRows).build();
			}
		}.execute(spaceKey);
	}
	
	/**
	 * Renders the edit form for one column posted as JSON; the type query value goes to the column
	 * command with the body.
	 */
	@POST
	@PermissionRequired(permissionTypes = { Type.VIEW })
	@Path("/form")
	@Produces(MediaType.TEXT_PLAIN)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response getColumnForm(
				final @QueryParam("type") String type,
				final @QueryParam("spaceKey") String spaceKey,
				String jsonColumn)
	{
		return new ColumnRestCommand<Column>()
		{
			@Override
			protected Response doInCommand(Column column) throws AdhocListsException
			{
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("column", column);
				// The space is put in the template parameters only when a space key is given.
				if (TextUtils.stringSet(spaceKey))
				{
					parameters.put("space", getSpace(spaceKey));
				}
				return renderTemplate("/templates/adhoclists/vm/checklists/columns/form.vm", parameters);
			}
		}.execute(jsonColumn, type);
	}

	/**
	 * Renders the add-column form, listing the column types from Types.
	 */
	@GET
	@Path("/form/new")
	@Produces(MediaType.TEXT_PLAIN)
	public Response getNewColumnFom()
	{
		return new AbstractRestCommand()
		{
			@Override
			protected Response doInCommand() throws AdhocListsException
			{
				return renderTemplate("/templates/adhoclists/vm/checklists/columns/newcolumnform.vm", "types", Types.getTypeOptions());
			}
		}.execute();
	}
	
	/**
	 * Stores a list posted as JSON in the space, then stores its filter.
	 */
	@POST
	@Path("/{spaceKey}/save")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@PermissionRequired(permissionTypes = { Type.VIEW, Type.EDIT, Type.SHOWLIST })
	public Response saveChecklist(
			final @PathParam("spaceKey") String spaceKey,
			final @QueryParam("labels") String labels,
			final @QueryParam("parent") String parent,
			final @QueryParam("depth") String depth,
			Checklist checklist)
	{
		return new SpaceRestCommand()
		{
			@Override
			protected Response doInCommand(Space space) throws AdhocListsException
			{
				// The list is saved before its filter, and both calls use the resolved space's
				// key.
				adhocListManager.save(space.getKey(), checklist);
				// Unlike the other endpoints, this filter gets no space key, only labels, the
				// parent string and an optional depth.
				Filter filter = new Filter(getLabels(labels));
				filter.setParent(parent);
				if (TextUtils.stringSet(depth))
				{
					try
					{
						filter.setDepth(Integer.parseInt(depth));
					}
					catch (NumberFormatException e)
					{
						log.error("depth incorrect : ", e);
					}
				}
				
				filterManager.save(space.getKey(), checklist, filter);
				// Success returns an empty 200 body.
				return Response.ok().build();
			}
		}.execute(spaceKey);
	}

	/**
	 * Renders the page popup template with the page resolved from the path id.
	 */
	@GET
	@Path("/{pageId}/metadata")
	@PermissionRequired(permissionTypes = { Type.VIEW })
	@Produces(MediaType.TEXT_PLAIN)
	public Response getPageMetadata(final @PathParam("pageId") long pageId)
	{
		return new PageRestCommand()
		{
			@Override
			protected Response doInCommand(AbstractPage page) throws AdhocListsException
			{
				return renderTemplate("/templates/adhoclists/vm/pagepopup.vm", "page", page);
			}
		}.execute(pageId);
	}
	
	/**
	 * Renders a page body as preview HTML.
	 */
	@GET
	@Path("/{pageId}/render")
	@PermissionRequired(permissionTypes = { Type.VIEW })
	@Produces(MediaType.TEXT_PLAIN)
	public Response renderPage(final @PathParam("pageId") long pageId)
	{
		return new PageRestCommand()
		{
			@Override
			protected Response doInCommand(AbstractPage page)
			{
				PageContext renderContext = page.toPageContext();
				// The page's context is switched to preview output before the conversion context
				// wraps it, so the renderer produces preview output for the whole page.
				renderContext.setOutputType(ConversionContextOutputType.PREVIEW.name());
				
				ConversionContext context = new DefaultConversionContext(renderContext);
				return Response.ok(viewRenderer.render(page, context)).build();
			}
		}.execute(pageId);
	}
	
}
