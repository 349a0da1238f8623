/*
 * Serves the board exchange over REST: two fixed categories, board listings per category, single
 * boards wrapped as listings, and rendering of posted wiki markup to XHTML. Listing and lookup are
 * delegated to the inherited getListings and getTable, which work with the managers, validator,
 * serializer and table manager handed to the superclass. Only the wiki renderer is kept here, for
 * renderWiki. The two overrides at the end give the board-specific empty and import table
 * descriptors, with localized titles.
 */
package com.brineren.confluence.adhoclists.rest;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.adhoclists.boards.BoardValidator;
import com.brineren.confluence.adhoclists.condition.RestCondition;
import com.brineren.confluence.adhoclists.filter.FilterManager;
import com.brineren.confluence.adhoclists.rest.model.TableCategory;
import com.brineren.confluence.adhoclists.rest.model.TableListing;
import com.brineren.confluence.adhoclists.storage.TableManager;
import com.brineren.confluence.adhoclists.storage.serializer.Serializer;
import com.brineren.confluence.adhoclists.templates.AdhocTemplateManager;
import com.brineren.confluence.boards.model.Board;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class contains REST methods for the board exchange: categories, board listings and wiki rendering
 *
 */
@Path("/exchange/boards")
public class ExchangeBoardResources extends AbstractExchangeServices<Board> {
	/**
	 * Used only by renderWiki. The superclass does not receive it.
	 */
	private WikiStyleRenderer wikiStyleRenderer;

	/**
	 * Passes every shared service to the superclass in its declared order; the JSON serializer and
	 * the content entity manager are chosen by bean qualifier because more than one candidate of
	 * those types exists.
	 */
	public ExchangeBoardResources(PageManager pageManager,
			SpaceManager spaceManager, PermissionManager permissionManager,
			LabelManager labelManager, FilterManager filterManager,
			@Qualifier("contentEntityManager") ContentEntityManager contentEntityManager, 
			AdhocTemplateManager adhocTemplateManager,
			PageTemplateManager pageTemplateManager, I18nResolver i18nResolver,
			RestCondition restCondition, BoardValidator boardValidator,
			@Qualifier("boardJsonSerializer") Serializer<Board> serializer,
			TableManager<Board> tableManager, WikiStyleRenderer wikiStyleRenderer) {
		super(pageManager, spaceManager, permissionManager, labelManager, filterManager,  contentEntityManager,
				adhocTemplateManager, pageTemplateManager, i18nResolver, restCondition, boardValidator, serializer, tableManager);	
		this.wikiStyleRenderer = wikiStyleRenderer;
	}

	/**
	 * Always returns exactly two categories, first the bundled samples and then the search
	 * category. The blueprint parameter is accepted but not read here.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCategories(@QueryParam("spaceKey") String spaceKey, @QueryParam("blueprint") boolean blueprint) {
		List<TableCategory> categories = new ArrayList<TableCategory>();

		// The id "bundled-table" is the category key that clients send back as the category path
		// segment of getBoards and getBoard.
		categories.add(new TableCategory("bundled-table", i18nResolver.getText("adhoccanvas.exchange.boards.samples"), i18nResolver.getText("adhoccanvas.exchange.boards.samples.description")));
		// The search category's description changes with the space's content. For a space where
		// tableManager.hasTables is false, the "noboards" text is shown instead of the normal
		// search hint.
		String i18nKey = tableManager.hasTables(spaceKey) ? "adhoccanvas.exchange.boards.search.description" : "adhoccanvas.exchange.boards.search.description.noboards";
		String boardSearchDesc = i18nResolver.getText(i18nKey);
		categories.add(new TableCategory("search-table", i18nResolver.getText("adhoccanvas.exchange.boards.search"), boardSearchDesc));

		return Response.ok(categories).build();
	}


	/**
	 * Lists the boards of one category for an optional space key.
	 */
	@GET
	@Path("/{category}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getBoards(@PathParam("category") String category, @QueryParam("spaceKey") String spaceKey, @QueryParam("blueprint") boolean blueprint) {
		// The blueprint flag is inverted before it is handed on. A request with blueprint=true
		// calls getListings with false, and one that omits it calls getListings with true.
		List<TableListing> boards = getListings(category, spaceKey, !blueprint);
		return Response.ok(boards).build();		
	}

	/**
	 * Looks up one board by category, space key and id, and returns it wrapped as a listing that
	 * carries the requested id.
	 */
	@GET
	@Path("/{category}/{spaceKey}/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getBoard(@PathParam("category") String category, @PathParam("spaceKey") String spaceKey, @PathParam("id") long id) {
		Board board = getTable(category, spaceKey, id);

		// A board that is not found gives 204 No Content with an empty body, not 404.
		if (board == null) {
			return Response.noContent().build();		
		}

		TableListing table = new TableListing(id, board);

		return Response.ok(table).build();		
	}

	/**
	 * Variant without a space segment; it delegates with a null space key, so getTable must accept
	 * null.
	 */
	@GET
	@Path("/{category}/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getBoard(@PathParam("category") String category, @PathParam("id") long id) {
		return getBoard(category, null, id);
	}

	/**
	 * Converts the "wiki" entry of the posted JSON object to XHTML and returns it wrapped in
	 * RenderedWiki.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/wiki")
	public Response renderWiki(Map<String, Object> wikiBody) {
		// A new, unsaved Page supplies the render context, so the markup is rendered without being
		// tied to any stored page.
		Page page = new Page();
		PageContext context = page.toPageContext();
		// Suppresses the render modes in this bitmask for this render. MetadataResources pushes a
		// different mask.
		context.pushRenderMode(RenderMode.suppress(260L));
		String html = wikiStyleRenderer.convertWikiToXHtml(context, (String) wikiBody.get("wiki"));

		return Response.ok(new RenderedWiki(html)).build();
	}

	/**
	 * Response body for renderWiki. Field access means the single wikiHtml field is serialized
	 * under that name inside the "wiki" root element.
	 */
	@XmlRootElement(name = "wiki")
	@XmlAccessorType(XmlAccessType.FIELD)
	public class RenderedWiki {
		String wikiHtml;

		public RenderedWiki(String wikiHtml) {
			this.wikiHtml = wikiHtml;
		}
	}


	/**
	 * Descriptor with id 0 and the localized "empty board" title.
	 */
	@Override
	public TableManager.TableDescriptor<Board> makeEmptyTableDescriptor() {
		return new TableManager.TableDescriptor<Board>(0L, i18nResolver.getText("adhoccanvas.exchange.boards.empty"));
	}


	/**
	 * Descriptor with id -1 and the localized "import board" title, so its id stays distinct from
	 * the empty descriptor's 0.
	 */
	@Override
	public TableManager.TableDescriptor<Board> makeImportTableDescriptor() {
		return new TableManager.TableDescriptor<Board>(-1L, i18nResolver.getText("adhoccanvas.exchange.boards.import"));
	}
}
