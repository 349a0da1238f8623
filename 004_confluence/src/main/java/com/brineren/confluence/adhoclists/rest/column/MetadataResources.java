/*
 * Stores one named metadata value on a page and can return that value rendered as XHTML. The
 * single POST endpoint needs view and edit rights. It runs inside a PageRestCommand, whose
 * doInCommand receives the page, writes through MetadataAccessor and then renders if asked. The
 * request body is the raw value. The response is text/html, so the client gets either the rendered
 * markup or an empty string.
 */
package com.brineren.confluence.adhoclists.rest.column;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.brineren.confluence.adhoclists.boards.BoardValidator;
import com.brineren.confluence.adhoclists.condition.RestCondition;
import com.brineren.confluence.adhoclists.filter.FilterManager;
import com.brineren.confluence.adhoclists.metadata.MetadataAccessor;
import com.brineren.confluence.adhoclists.rest.AbstractChecklistResources;
import com.brineren.confluence.adhoclists.rest.PermissionRequired;
import com.brineren.confluence.adhoclists.storage.serializer.ChecklistSerializer;
import com.brineren.confluence.adhoclists.templates.AdhocTemplateManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class contains REST methods for setting page metadata values
 *
 */
@Path("/lists/metadata")
public class MetadataResources extends AbstractChecklistResources {

	/**
	 * Writes values to the page under the given value name.
	 */
	private MetadataAccessor metadataAccessor;
	/**
	 * Renders the stored value when the caller sets renderWikiMarkup.
	 */
	private WikiStyleRenderer wikiStyleRenderer;

	/**
	 * Passes the shared services to the superclass and keeps only the metadata accessor and the
	 * renderer.
	 */
	public MetadataResources(PageManager pageManager, 
			SpaceManager spaceManager, PermissionManager permissionManager, 
			LabelManager labelManager, FilterManager filterManager, 
			@Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
			AdhocTemplateManager adhocTemplateManager,
			PageTemplateManager pageTemplateManager,
			I18nResolver i18nResolver, RestCondition restCondition, 
			BoardValidator boardValidator, 
			@Qualifier("checklistJsonSerializer") ChecklistSerializer checklistSerializer,
			MetadataAccessor metadataAccessor, WikiStyleRenderer wikiStyleRenderer) {
		super(pageManager, spaceManager, permissionManager, labelManager, filterManager, contentEntityManager,
				adhocTemplateManager, pageTemplateManager, i18nResolver, restCondition, boardValidator, checklistSerializer);
		this.metadataAccessor = metadataAccessor;
		this.wikiStyleRenderer = wikiStyleRenderer;
	}

	/**
	 * Needs both VIEW and EDIT. The value is the whole JSON-typed request body, taken as a string.
	 */
	@PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW, PermissionRequired.Type.EDIT})
	@POST
	@Path("/{pageId}/set")
	@Produces("text/html")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response setMetadata(@PathParam("pageId") final long pageId, @QueryParam("valueName") final String valueName, @QueryParam("renderWikiMarkup") final boolean render, final String value) {
		return new PageRestCommand() {

		    @Override
		    protected Response doInCommand(AbstractPage page) throws AdhocListsException {
		        // The value is stored before rendering, so it is saved whether or not rendering is
		        // requested.
		        metadataAccessor.setValue(page, valueName, value);

		        // Without renderWikiMarkup=true, the body of the 200 response is the empty string.
		        String renderedResponse = render ? renderMetadata(page, value) : "";
		        
		        return Response.ok(renderedResponse).build();
		    }
		    
		}.execute(pageId);
	}

	/**
	 * Renders in the page's own context, unlike the exchange renderer, which uses a new, unsaved
	 * Page.
	 */
	private String renderMetadata(AbstractPage page, String value) {
		PageContext context = page.toPageContext();
		// Suppresses the render modes in this bitmask. ExchangeBoardResources pushes a different
		// mask.
		context.pushRenderMode(RenderMode.suppress(256L));
		return wikiStyleRenderer.convertWikiToXHtml(context, value);
	}
}
