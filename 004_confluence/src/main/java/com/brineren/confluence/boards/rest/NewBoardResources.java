/*
 * Exposes JSON REST endpoints under /boards that add, update, move, delete and list cards on a
 * board stored in a Confluence page, and that look up page templates and search pages. Each
 * endpoint builds an anonymous AbstractPageRestCommand, or a SpaceRestCommand for templates, hands
 * the path value to execute, and does its work in the overridden doInCommand. That work is to
 * check the payload, delegate to BoardService and wrap the result in a 200 Response. Bad input
 * ends in a ComalaBoardsRestException carrying status 400 and a localized message. Endpoints that
 * need the board definition receive it as JSON markup and parse it with BoardJsonSerializer.
 */
package com.brineren.confluence.boards.rest;

import static com.brineren.confluence.adhoclists.rest.PermissionRequired.Type.EDIT;
import static com.brineren.confluence.adhoclists.rest.PermissionRequired.Type.SHOWBOARD;
import static com.brineren.confluence.adhoclists.rest.PermissionRequired.Type.VIEW;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.adhoclists.boards.BoardValidator;
import com.brineren.confluence.adhoclists.boards.view.model.RenderedCard;
import com.brineren.confluence.adhoclists.condition.RestCondition;
import com.brineren.confluence.adhoclists.rest.PermissionRequired;
import com.brineren.confluence.adhoclists.storage.serializer.BoardJsonSerializer;
import com.brineren.confluence.boards.exception.ComalaBoardsRestException;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.rest.model.BoardCards;
import com.brineren.confluence.boards.rest.model.CardsRequest;
import com.brineren.confluence.boards.rest.model.NewCard;
import com.brineren.confluence.boards.rest.model.PageBasicInfo;
import com.brineren.confluence.boards.service.BoardService;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The class-level annotations make every endpoint below read and write JSON. Each endpoint sets
 * its own permission needs: changes demand EDIT plus SHOWBOARD, and reads demand VIEW plus
 * SHOWBOARD.
 */
@Path( "/boards" )
@Consumes( { MediaType.APPLICATION_JSON } )
@Produces( { MediaType.APPLICATION_JSON } )
public class NewBoardResources extends NewAbstractRestResources implements BoardResourcesValidator {
	
	// All card changes and lookups are delegated to this service; the resource only checks input
	// and builds responses.
	private final BoardService boardService;
	// Turns the board markup posted by clients into a Board. A null result is taken to mean the
	// markup could not be parsed.
	private final BoardJsonSerializer boardJsonSerializer;

	// The services used only by the base class go to super. The i18nResolver used for error
	// messages in this class is reached through that base class.
	@Autowired
	public NewBoardResources( PageManager pageManager, SpaceManager spaceManager, 
								 PermissionManager permissionManager, I18nResolver i18nResolver, 
								 RestCondition restCondition, BoardValidator boardValidator,
								 BoardService boardService, BoardJsonSerializer boardJsonSerializer )
	{
		super( pageManager, spaceManager, permissionManager, i18nResolver, restCondition, boardValidator );

		this.boardService = boardService;
		this.boardJsonSerializer = boardJsonSerializer;
	}
	
	// Adds a single plain card and returns the rendered card so the client can show it.
	@POST
	@Path( "/{abstractPageId}/card" )
	@PermissionRequired( permissionTypes = { EDIT, SHOWBOARD } )
	@AnonymousAllowed
	public Response addPlainCard(@PathParam( "abstractPageId" ) Long abstractPageId, NewCard card)
	{
		return new AbstractPageRestCommand()
		{
			@Override
			protected Response doInCommand( AbstractPage abstractPage )
			{
				// A payload that fails the plain-card check never reaches the service; it is
				// turned into a 400 wrong-payload error below.
				if ( isValidPlainCardPayload( card ) )
				{
					RenderedCard renderedCard = boardService.addPlainCardToBoard( abstractPage, card );

					return Response.ok().entity( renderedCard ).build();
				}

				throw new ComalaBoardsRestException( Response.Status.BAD_REQUEST.getStatusCode(),
												i18nResolver.getText( "comala-boards.exceptions.rest.request.wrong-payload" ) );
			}

		}.execute( abstractPageId );
	}
	
	// Bulk variant of addPlainCard. It returns only an empty 200 because the service call gives
	// back no rendered cards.
	@PUT
	@Path( "/{abstractPageId}/cards" )
	@PermissionRequired( permissionTypes = { EDIT, SHOWBOARD } )
	@AnonymousAllowed
	public Response addPlainCards( @PathParam( "abstractPageId" ) Long abstractPageId, NewCard[] cards )
	{
		return new AbstractPageRestCommand()
		{
			@Override
			protected Response doInCommand( AbstractPage abstractPage )
			{
				if ( isValidPlainCardsPayload( cards ) )
				{
					boardService.addPlainCardsToBoard( abstractPage, cards );

					return Response.ok().build();
				}

				// Runs only after validation has failed, and serves only to pick a clearer
				// message. For example, with a limit of 50, a 60-card array gets the
				// too-many-cards text with the limit filled in. A null array skips this branch and
				// gets the generic message.
				if ( cards != null && cards.length > MAX_CARDS_PER_REQUEST )
				{
					throw new ComalaBoardsRestException( Response.Status.BAD_REQUEST.getStatusCode(),
							i18nResolver.getText( "comala-boards.exceptions.rest.request.too-many-cards", new Serializable[] { MAX_CARDS_PER_REQUEST } ) );
				}

				throw new ComalaBoardsRestException( Response.Status.BAD_REQUEST.getStatusCode(),
						i18nResolver.getText( "comala-boards.exceptions.rest.request.wrong-payload" ) );
			}

		}.execute( abstractPageId );
	}

	// Takes an array even though a single RenderedCard comes back; how the cards in the array are
	// combined is left to BoardService.updatePlainCards.
	@POST
	@Path( "/{abstractPageId}/update-card" )
	@PermissionRequired( permissionTypes = { EDIT, SHOWBOARD } )
	@AnonymousAllowed
	public Response updatePlainCard(@PathParam( "abstractPageId" ) Long abstractPageId, NewCard[] cards)
	{
		return new AbstractPageRestCommand()
		{
			@Override
			protected Response doInCommand( AbstractPage abstractPage )
			{
				if ( isValidPlainCardsForUpdating( cards ) )
				{
					RenderedCard renderedCard = boardService.updatePlainCards( abstractPage, cards );

					return Response.ok().entity( renderedCard ).build();
				}

				throw new ComalaBoardsRestException( Response.Status.BAD_REQUEST.getStatusCode(),
											i18nResolver.getText( "comala-boards.exceptions.rest.request.wrong-payload" ) );
			}

		}.execute( abstractPageId );
	}
	
	// The card to delete is read from the DELETE request body, checked with the same plain-card
	// rule used when adding one.
	@DELETE
	@Path( "/{abstractPageId}/card" )
	@PermissionRequired( permissionTypes = { EDIT, SHOWBOARD } )
	@AnonymousAllowed
	public Response deletePlainCard(@PathParam( "abstractPageId" ) Long abstractPageId, NewCard card)
	{
		return new AbstractPageRestCommand()
		{
			@Override
			protected Response doInCommand( AbstractPage abstractPage )
			{
				if ( isValidPlainCardPayload( card ) )
				{
					boardService.deletePlainCardFromBoard( abstractPage, card );

					return Response.ok().build();
				}

				throw new ComalaBoardsRestException( Response.Status.BAD_REQUEST.getStatusCode(),
						i18nResolver.getText( "comala-boards.exceptions.rest.request.wrong-payload" ) );
			}

		}.execute( abstractPageId );
	}

	// The request body is the raw board markup rather than a card. The service needs the parsed
	// Board to know what to clear.
	@DELETE
	@Path( "/{abstractPageId}/clear-board" )
	@PermissionRequired( permissionTypes = { EDIT, SHOWBOARD } )
	@AnonymousAllowed
	public Response clearBoard(@PathParam( "abstractPageId" ) Long abstractPageId, String boardMarkup)
	{
		return new AbstractPageRestCommand()
		{
			@Override
			protected Response doInCommand( AbstractPage abstractPage )
			{
				// Blank markup, meaning null, empty or whitespace only, gets the generic
				// wrong-payload error. Non-blank markup that fails to parse gets the parsing error
				// below.
				if ( StringUtils.isNotBlank( boardMarkup ) )
				{
					final Board board = boardJsonSerializer.deserialize( boardMarkup );

					if ( board != null )
					{
						boardService.clearBoard( abstractPage, board );

						return Response.ok().build();
					}

					// The markup that failed to parse is echoed back inside the localized message.
					throw new ComalaBoardsRestException( Response.Status.BAD_REQUEST.getStatusCode(),
								i18nResolver.getText( "comala-boards.exceptions.rest.request.board-parsing-error", new Serializable[] { boardMarkup } ) );
				}

				throw new ComalaBoardsRestException( Response.Status.BAD_REQUEST.getStatusCode(),
								i18nResolver.getText( "comala-boards.exceptions.rest.request.wrong-payload" ) );
			}

		}.execute( abstractPageId );
	}

	// Creates a page-backed card. The optional templateId query value is passed through unchanged
	// and stays null when absent.
	@PUT
	@Path( "/{abstractPageId}/page" )
	@PermissionRequired( permissionTypes = { EDIT, SHOWBOARD } )
	@AnonymousAllowed
	public Response addPageCard( @PathParam( "abstractPageId" ) Long abstractPageId, NewCard card,
									@QueryParam( "templateId" ) Long templateId)
	{
		return new AbstractPageRestCommand()
		{
			@Override
			protected Response doInCommand( AbstractPage abstractPage )
			{
				// Uses the general card check, unlike the plain-card and page-card checks used by
				// the other endpoints.
				if ( isValidCardPayload( card ) )
				{
					RenderedCard renderedCard = boardService.addPageCardToBoard( abstractPage, card, templateId );

					return Response.ok().entity( renderedCard ).build();
				}

				throw new ComalaBoardsRestException( Response.Status.BAD_REQUEST.getStatusCode(),
						i18nResolver.getText( "comala-boards.exceptions.rest.request.wrong-payload" ) );
			}

		}.execute( abstractPageId );
	}
	
	// Removes a page card from the board. Its input must pass the page-card check rather than the
	// plain-card one.
	@DELETE
	@Path( "/{abstractPageId}/page" )
	@PermissionRequired( permissionTypes = { EDIT, SHOWBOARD } )
	@AnonymousAllowed
	public Response deletePageCard(@PathParam( "abstractPageId" ) Long abstractPageId, NewCard card)
	{
		return new AbstractPageRestCommand()
		{
			@Override
			protected Response doInCommand( AbstractPage abstractPage )
			{
				if ( isValidPageCardPayload( card ) )
				{
					boardService.deletePageCardFromBoard( abstractPage, card );

					return Response.ok().build();
				}

				throw new ComalaBoardsRestException( Response.Status.BAD_REQUEST.getStatusCode(),
										i18nResolver.getText( "comala-boards.exceptions.rest.request.wrong-payload" ) );
			}

		}.execute( abstractPageId);
	}
	
	// Turns an existing plain card into a page card, optionally from a template. The input is
	// checked as a plain card because that is what exists before conversion.
	@POST
	@Path( "/{abstractPageId}/card-to-page" )
	@PermissionRequired( permissionTypes = { EDIT, SHOWBOARD } )
	@AnonymousAllowed
	public Response convertPlainCardToPageCard(@PathParam( "abstractPageId" ) Long abstractPageId, NewCard card,
												@QueryParam( "templateId" ) Long templateId)
	{
		return new AbstractPageRestCommand()
		{
			@Override
			protected Response doInCommand( AbstractPage abstractPage )
			{
				if ( isValidPlainCardPayload( card ) )
				{
					RenderedCard renderedCard = boardService.convertPlainCardToPageCard( abstractPage, card, templateId );

					return Response.ok().entity( renderedCard ).build();
				}

				throw new ComalaBoardsRestException( Response.Status.BAD_REQUEST.getStatusCode(),
											i18nResolver.getText( "comala-boards.exceptions.rest.request.wrong-payload" ) );
			}

		}.execute( abstractPageId );
	}

	// The notify query flag is a primitive boolean, so it reads as false when absent.
	@POST
	@Path( "/{abstractPageId}/move-card" )
	@PermissionRequired( permissionTypes = { EDIT, SHOWBOARD } )
	@AnonymousAllowed
	public Response moveCard(@PathParam( "abstractPageId" ) Long abstractPageId, NewCard[] cards,
								@QueryParam( "notify" ) boolean notify)
	{
		return new AbstractPageRestCommand()
		{
			@Override
			protected Response doInCommand( AbstractPage abstractPage )
			{
				if ( isValidCardsForMoving( cards ) )
				{
					// The first card is always the one moved. The second is passed only when the
					// array holds exactly two entries: a two-card array sends cards[1], and a one-
					// or three-card array sends null.
					boardService.moveCard( abstractPage, cards[ 0 ], ( cards.length == 2 ) ? cards[ 1 ] : null, notify );

					return Response.ok().build();
				}

				throw new ComalaBoardsRestException( Response.Status.BAD_REQUEST.getStatusCode(),
										i18nResolver.getText( "comala-boards.exceptions.rest.request.wrong-payload" ) );
			}

		}.execute( abstractPageId );
	}
	
	// Uses POST even though nothing is changed, because the board markup and paging data travel in
	// the body. ReadOnlyAccessAllowed keeps it usable while the site is in read-only mode.
	@POST
	@Path( "/{abstractPageId}/cards" )
	@PermissionRequired( permissionTypes = { VIEW, SHOWBOARD } )
	@AnonymousAllowed
	@ReadOnlyAccessAllowed
	public Response getCards( @PathParam( "abstractPageId" ) Long abstractPageId, CardsRequest cardsRequest)
	{
		return new AbstractPageRestCommand()
		{
			@Override
			protected Response doInCommand( AbstractPage abstractPage )
			{
				// Only a null request body is rejected here. A request with missing markup is left
				// to the serializer, whose null result leads to the parsing error.
				if ( cardsRequest != null )
				{
					final Board board = boardJsonSerializer.deserialize( cardsRequest.getBoardMarkup() );

					if ( board != null )
					{
						// Container ids and start index are passed through as sent, so the service
						// decides which containers to fill and from which card onward.
						BoardCards boardCards = boardService.resolveBoardCards( abstractPage, board,
																				cardsRequest.getContainerIds(),
																				cardsRequest.getStartIndex() );

						return Response.ok().entity( boardCards ).build();
					}

					throw new ComalaBoardsRestException( Response.Status.BAD_REQUEST.getStatusCode(),
							i18nResolver.getText( "comala-boards.exceptions.rest.request.board-parsing-error", new Serializable[] { cardsRequest.getBoardMarkup() } ) );
				}

				throw new ComalaBoardsRestException( Response.Status.BAD_REQUEST.getStatusCode(),
										i18nResolver.getText( "comala-boards.exceptions.rest.request.wrong-payload" ) );
			}

		}.execute( abstractPageId );
		
		
	}

	// The path value here is a space key, not a page id, so a SpaceRestCommand supplies the Space
	// instead of a page. The result maps a string key to lists of basic page info.
	@GET
	@Path( "/{spaceKey}/templates" )
	@PermissionRequired( permissionTypes = { VIEW, SHOWBOARD } )
	@AnonymousAllowed
	public Response getTemplates( @PathParam( "spaceKey" ) String spaceKey )
	{
		return new SpaceRestCommand()
		{
			@Override
			protected Response doInCommand( Space space )
			{
				Map< String, List< PageBasicInfo > > templates = boardService.getAvailablePageTemplates( space );

				return Response.ok().entity( templates ).build();
			}

		}.execute( spaceKey );
	}

	// Searches pages by title for use as cards. The board's filter narrows the results, and
	// searchAllSpaces widens them beyond the current space.
	@POST
	@Path( "/{abstractPageId}/search-pages" )
	@PermissionRequired( permissionTypes = { VIEW, SHOWBOARD } )
	@AnonymousAllowed
	@ReadOnlyAccessAllowed
	public Response searchPages(@PathParam( "abstractPageId" ) Long abstractPageId,
								@QueryParam( "text" ) String text,
								@QueryParam( "searchAllSpaces" ) boolean searchAllSpaces,
								String boardMarkup)
	{
		return new AbstractPageRestCommand()
		{
			@Override
			protected Response doInCommand( AbstractPage abstractPage )
			{
				// Search text must be non-null and at least three characters long: "ab" is
				// rejected as a wrong payload while "abc" goes on. The markup must also be
				// non-blank before parsing is tried.
				if ( StringUtils.isNotBlank( boardMarkup ) && text != null && text.length() > 2 )
				{
					final Board board = boardJsonSerializer.deserialize( boardMarkup );

					if ( board != null )
					{
						// Only the parsed board's filter is used; the rest of the Board is not
						// passed to the search.
						return Response.ok().entity( boardService.searchPagesByTitleAndFilter( abstractPage, text,
																				board.getFilter(), searchAllSpaces ) ).build();
					}

					throw new ComalaBoardsRestException( Response.Status.BAD_REQUEST.getStatusCode(),
							i18nResolver.getText( "comala-boards.exceptions.rest.request.board-parsing-error", new Serializable[] { boardMarkup } ) );
				}

				throw new ComalaBoardsRestException( Response.Status.BAD_REQUEST.getStatusCode(),
										i18nResolver.getText( "comala-boards.exceptions.rest.request.wrong-payload" ) );
			}

		}.execute( abstractPageId );
	}

}
