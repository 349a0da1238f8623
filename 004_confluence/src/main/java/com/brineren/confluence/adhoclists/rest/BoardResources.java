/*
 * Serves the REST endpoints under /boards that change and display boards: moving, removing and
 * adding page and text cards between containers, saving a board definition with its filter,
 * reading a stored board, paging extra container entries, previewing a board and rendering the
 * board designer. Each endpoint wraps its work in an anonymous PageRestCommand, SpaceRestCommand
 * or ContentRestCommand, whose execute takes the path id or key and hands doInCommand the resolved
 * page, space or content. Card and page changes are delegated to BoardHandler, and cards are named
 * either by page id or by body text through the makeCardReference helpers. The fields are
 * collaborators set once in the constructor, so requests share no mutable state here; designer
 * markup goes through the JSON serializer while the base class gets the XML serializer from
 * getSerializer.
 */
package com.brineren.confluence.adhoclists.rest;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.brineren.confluence.adhoclists.boards.BoardHandler;
import com.brineren.confluence.adhoclists.boards.BoardRenderer;
import com.brineren.confluence.adhoclists.boards.BoardValidator;
import com.brineren.confluence.adhoclists.boards.events.BoardDesignerOpenedEvent;
import com.brineren.confluence.adhoclists.boards.events.BoardPageCreatedEvent;
import com.brineren.confluence.adhoclists.boards.events.CardCreatedEvent;
import com.brineren.confluence.adhoclists.boards.view.LabelBoardResolver;
import com.brineren.confluence.adhoclists.boards.view.model.RenderedCard;
import com.brineren.confluence.adhoclists.boards.view.model.ResolvedContainer;
import com.brineren.confluence.adhoclists.cards.CardManager;
import com.brineren.confluence.adhoclists.cards.model.Card;
import com.brineren.confluence.adhoclists.cards.model.Cards;
import com.brineren.confluence.adhoclists.condition.RestCondition;
import com.brineren.confluence.adhoclists.exceptions.InvalidParentException;
import com.brineren.confluence.adhoclists.filter.FilterManager;
import com.brineren.confluence.adhoclists.model.Filter;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.adhoclists.model.Styles;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;
import com.brineren.confluence.adhoclists.rest.model.MorePages;
import com.brineren.confluence.adhoclists.storage.BoardManager;
import com.brineren.confluence.adhoclists.storage.serializer.BoardJsonSerializer;
import com.brineren.confluence.adhoclists.storage.serializer.BoardSerializer;
import com.brineren.confluence.adhoclists.storage.serializer.BoardXmlSerializer;
import com.brineren.confluence.adhoclists.templates.AdhocTemplateManager;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.BoardViewContext;
import com.brineren.confluence.boards.model.Container;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.opensymphony.util.TextUtils;

import java.util.HashMap;
import java.util.List;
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

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The Board type argument ties the generic base resource to boards; validation, page lookup,
 * permission checks and template rendering used below are inherited from it.
 */
@Path("/boards")
public class BoardResources extends AbstractRestResources<Board> {

    /**
     * Collaborators injected through the constructor; all are final and only read afterwards.
     */
    private final BoardHandler boardHandler;
    private final BoardRenderer boardRenderer;
    private final BoardManager boardManager;
    /**
     * Not used directly in this class; it is exposed to the base class through getSerializer.
     */
    private final BoardXmlSerializer boardXmlSerializer;
    /**
     * Parses and rebuilds the JSON board markup that the designer sends and receives, in editBoard
     * and makeCardBoard.
     */
    private final BoardJsonSerializer boardJsonSerializer;
    /**
     * Only the more endpoint uses this, to expand one container page by page.
     */
    private final LabelBoardResolver labelBoardResolver;
    /**
     * Supplies the cards already stored on a content object when the designer opens.
     */
    private final CardManager cardManager;
    /**
     * Read on each editBoard call for the default maximum rows shown in the designer.
     */
    private final GlobalConfigManager globalConfigManager;
    /**
     * Events are published only after the matching operation has completed without throwing.
     */
    private final EventPublisher eventPublisher;

    /**
     * The first eleven collaborators go to the superclass, which keeps the filter manager,
     * template manager and board validator that later methods reach as inherited members; the
     * qualifier selects the bean named contentEntityManager.
     */
    public BoardResources(PageManager pageManager, SpaceManager spaceManager, PermissionManager permissionManager, LabelManager labelManager, FilterManager filterManager,
                          @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager, AdhocTemplateManager adhocTemplateManager,
                          PageTemplateManager pageTemplateManager, I18nResolver i18nResolver, RestCondition restCondition, BoardValidator boardValidator,
                          BoardHandler boardHandler, BoardRenderer boardRenderer, BoardManager boardManager, BoardXmlSerializer boardXmlSerializer,
                          BoardJsonSerializer boardJsonSerializer, LabelBoardResolver labelBoardResolver, CardManager cardManager, GlobalConfigManager globalConfigManager,
                          EventPublisher eventPublisher) {
        super(pageManager, spaceManager, permissionManager, labelManager, filterManager, contentEntityManager,
                adhocTemplateManager, pageTemplateManager, i18nResolver, restCondition, boardValidator);
        this.boardHandler = boardHandler;
        this.boardRenderer = boardRenderer;
        this.boardManager = boardManager;
        this.boardXmlSerializer = boardXmlSerializer;
        this.boardJsonSerializer = boardJsonSerializer;
        this.labelBoardResolver = labelBoardResolver;
        this.cardManager = cardManager;
        this.globalConfigManager = globalConfigManager;
        this.eventPublisher = eventPublisher;
    }

    @POST
    @PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW, PermissionRequired.Type.EDIT, PermissionRequired.Type.SHOWBOARD})
    @Path("/{pageId}/move")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response move(final @PathParam("pageId") long pageId, final @QueryParam("containingPageId") long containingPageId,
                         final @QueryParam("from") String from,  @QueryParam("fromFilter") final String fromFilter,  @QueryParam("fromTitle") final String fromTitle,  @QueryParam("fromColour") final String fromColour,
                         final @QueryParam("to") String to, @QueryParam ("toFilter") final String toFilter, @QueryParam("toTitle") final String toTitle, @QueryParam("toColour") final String toColour,
                         final @QueryParam("nextId") String nextId, @QueryParam ("notify") final boolean isNotify, @QueryParam("nextCard") final String nextCard, final String body) {

        return new PageRestCommand() {
            @Override
            protected Response doInCommand(AbstractPage page) throws AdhocListsException {
                // The containing page is resolved without a permission check of its own here, and
                // the handler receives the result even when no page is found.
                AbstractPage containingPage = getNullablePage(containingPageId);
                // The command hands over an AbstractPage; it is cast to Page because the handler's
                // page-moving overload takes a Page.
                boardHandler.move(containingPage, (Page)page, from, fromFilter, fromTitle, fromColour, to, toFilter, toTitle, toColour, makeCardReference(nextId, nextCard), isNotify);
                return Response.ok().build();
            }
        }.execute(pageId);
    }

    /**
     * Moves a text card, named by its body text in the request body, between containers of the
     * board on page pageId; unlike move there are no filter parameters.
     */
    @POST
    @PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW, PermissionRequired.Type.EDIT, PermissionRequired.Type.SHOWBOARD})
    @Path("/{pageId}/card/move")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response moveCard(final @PathParam("pageId") long pageId, final @QueryParam("from") String from,
                             final @QueryParam("fromTitle") String fromTitle, final @QueryParam("fromColour") String fromColour,
                             final @QueryParam("to") String to, final @QueryParam("toTitle") String toTitle,
                             final @QueryParam("toColour") String toColour, final @QueryParam ("notify") boolean isNotify,
                             final @QueryParam("nextId") String nextId, final @QueryParam("nextCard") String nextCard, String body) {
        return new PageRestCommand() {
            @Override
            protected Response doInCommand(AbstractPage page) throws AdhocListsException {
                boardHandler.move(page, body, from, fromTitle, fromColour, to, toTitle, toColour, makeCardReference(nextId, nextCard), isNotify);
                return Response.ok().build();
            }
        }.execute(pageId);
    }

    /**
     * Removes the page card pageId from the container named by key on the board of
     * containingPageId.
     */
    @POST
    @PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW, PermissionRequired.Type.EDIT, PermissionRequired.Type.SHOWBOARD})
    @Path("/{pageId}/remove")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response removePage(final @PathParam("pageId") long pageId, final @QueryParam("containingPageId") long containingPageId, final @QueryParam("key") String key) {
        return new PageRestCommand() {
            @Override
            protected Response doInCommand(AbstractPage page) throws AdhocListsException {
                // The containing page is checked for EDIT separately, and only when it resolves to
                // a page; a missing one still reaches the handler as null.
                AbstractPage containingPage = getNullablePage(containingPageId);
                if (containingPage != null) {
                    checkPermission(containingPage, PermissionRequired.Type.EDIT);
                }
                // With a positive pageId the long overload gives a card named by id, e.g. 42
                // becomes Card("42", null), so the title argument is never used here.
                boardHandler.remove(containingPage, key, makeCardReference(pageId, null));
                return Response.ok().build();
            }
        }.execute(pageId);
    }

    /**
     * Here the path page is the board page itself, and the card to drop is named by its body text;
     * a null or empty body makes the reference null.
     */
    @POST
    @PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW, PermissionRequired.Type.EDIT, PermissionRequired.Type.SHOWBOARD})
    @Path("/{pageId}/card/remove")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response removeCard(final @PathParam("pageId") long pageId, final String body, final @QueryParam("key") String key) {
        return new PageRestCommand() {
            @Override
            protected Response doInCommand(AbstractPage containingPage) throws AdhocListsException {
                boardHandler.remove(containingPage, key, makeCardReference(null, body));
                return Response.ok().build();
            }
        }.execute(pageId);
    }

    /**
     * Each map in data describes one container: the handler first removes its cards in bulk, then
     * each page id listed under "pages" is removed from the container named by "container".
     */
    @POST
    @PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW, PermissionRequired.Type.EDIT, PermissionRequired.Type.SHOWBOARD})
    @Path("/{pageId}/remove-cards")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response removeCards(final @PathParam("pageId") long pageId, final Map[] data) {
        return new PageRestCommand() {
            @Override
            protected Response doInCommand(AbstractPage page) throws AdhocListsException {

                boardHandler.removeCards(page, data);

                // also remove referenced pages from their containers
                for (Map containerData : data) {
                    if (containerData.containsKey("container")) {
                        String key = (String) containerData.get("container");
                        if (containerData.containsKey("pages")) {
                            List<String> pages = (List<String>) containerData.get("pages");
                            for (String referencedPageId : pages) {
                                // Ids arrive as strings and are parsed as longs, so a non-numeric
                                // id raises NumberFormatException and stops the loop, leaving
                                // earlier removals in place.
                                AbstractPage referencedPage = getNullablePage(Long.parseLong(referencedPageId));
                                // EDIT is demanded of each referenced page that exists; an id with
                                // no page skips the check but is still passed to remove.
                                if (referencedPage != null) {
                                    checkPermission(referencedPage, PermissionRequired.Type.EDIT);
                                }
                                boardHandler.remove(page, key, makeCardReference(referencedPageId, null));
                            }
                        }
                    }
                }
                return Response.ok().build();
            }
        }.execute(pageId);
    }

    /**
     * Replaces the text of one card in container containerId: data must carry "body", the current
     * text used to find the card, and "newBody", its replacement.
     */
    @POST
    @PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW, PermissionRequired.Type.EDIT, PermissionRequired.Type.SHOWBOARD})
    @Path("/{pageId}/card/update")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response update(final @PathParam("pageId") long pageId, final @QueryParam("containerId") String containerId, final Map<String,String> data) {
        return new PageRestCommand() {
            @Override
            protected Response doInCommand(AbstractPage containingPage) throws AdhocListsException {
                String body = data.get("body");
                String newBody = data.get("newBody");
                // The old body, not an id, identifies the card, so the handler is given a Card
                // with a null id; the rendered result is returned as the response entity.
                RenderedCard card = boardHandler.updateCard(containingPage, containerId, new Card(null, body), newBody);
                return Response.ok(card).build();
            }
        }.execute(pageId);
    }

    /**
     * Creates a page for the current space (path spaceKey) and places it as a card on a board;
     * pageSpaceKey, parentId and pageId name the page's space, parent and containing board page,
     * and wiki is the body.
     */
    @PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW, PermissionRequired.Type.CREATEPAGE})
    @POST
    @Path("/{spaceKey}/page/add")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response createPage(final @PathParam("spaceKey") String currentSpaceKey, final @QueryParam("pageSpaceKey") String pageSpaceKey,
                               final @QueryParam("type") String type, final @QueryParam("containerId") String containerId,
                               final @QueryParam("filterKey") String filterKey, final @QueryParam("title") String title, final @QueryParam("toTitle") String toContainerTitle,
                               final @QueryParam("color") String color, final @QueryParam("parentId") long parentId, final @QueryParam("pageId") long pageId,
                               final @QueryParam("notify") boolean isNotify, final String wiki) {
        return new SpaceRestCommand() {
            @Override
            protected Response doInCommand(Space currentSpace) throws AdhocListsException {
                // The title must be non-empty after trimming and accepted by Confluence's page
                // title rule; a title of three spaces trims to empty and yields 400 with the title
                // echoed back.
                if (!(TextUtils.stringSet(title.trim()) && AbstractPage.isValidPageTitle(title))) {
                    return Response.status(Response.Status.BAD_REQUEST).entity("Invalid Title " + title).build();
                }

                // A parentId that finds no page leaves parent null, which is passed on unchanged.
                Page parent = (Page) getNullablePage(parentId);
                AbstractPage containingPage = getNullablePage(pageId);
                if (containingPage != null) {
                    checkPermission(containingPage, PermissionRequired.Type.EDIT);
                }

                try {
                    // When a page with this title already exists in the current space, the caller
                    // must hold EDIT on it before addPage runs.
                    Page existingPage = getNullablePage(currentSpace.getKey(), title);
                    if (existingPage != null) {
                        checkPermission(existingPage, PermissionRequired.Type.EDIT);
                    }

                    // The type string is parsed into a board type first, so an unknown type fails
                    // before any page is added.
                    RenderedCard card = boardHandler.addPage(Board.Type.parse(type), currentSpace, pageSpaceKey, title, wiki, containerId, filterKey, toContainerTitle, color, parent, containingPage, isNotify);
                    // Published only after addPage returns a card; failures skip the event.
                    eventPublisher.publish(new BoardPageCreatedEvent());
                    return Response.ok(card).build();
                } catch (InvalidParentException e) {
                    // A bad parent becomes a 400 carrying the handler's message instead of
                    // propagating as AdhocListsException.
                    throw new AdhocListsRestException(400, e.getMessage());
                }
            }
        }.execute(currentSpaceKey);
    }

    /**
     * Adds a text card holding the request body to container containerId on page pageId; toTitle
     * and color describe the container for the handler, and only EDIT is listed as required.
     */
    @PermissionRequired(permissionTypes = PermissionRequired.Type.EDIT)
    @POST
    @Path("/{pageId}/card/add")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response createCard(final @PathParam("pageId") long pageId, final @QueryParam("containerId") String containerId,
                               final @QueryParam("toTitle") String toContainerTitle, final @QueryParam("color") String color,
                               final @QueryParam("notify") boolean isNotify, final String body) {
        return new PageRestCommand() {
            @Override
            protected Response doInCommand(AbstractPage page) {
                Card card;

                try {
                    // The Card constructor rejects bodies with IllegalArgumentException; that case
                    // becomes 400 before the handler is called.
                    card = new Card(null, body);
                } catch (IllegalArgumentException e) {
                    return Response.status(Response.Status.BAD_REQUEST).entity("Cannot create empty card").build();
                }

                RenderedCard renderedCard = boardHandler.addCard(page, containerId, toContainerTitle, color, card, isNotify);
                // Reached only after addCard returns, so a rejected body publishes no event.
                eventPublisher.publish(new CardCreatedEvent());
                return Response.ok(renderedCard).build();
            }
        }.execute(pageId);
    }

    /**
     * Stores a board definition and its filter for a space; labels and parent build the filter
     * saved beside the board.
     */
    @POST
    @PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW, PermissionRequired.Type.EDIT, PermissionRequired.Type.SHOWBOARD})
    @Path("/{spaceKey}/save")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response save(final @PathParam("spaceKey") String spaceKey, final @QueryParam("labels") String labels, final @QueryParam("parent") String parent, final Board board) {
        return new SpaceRestCommand() {
            @Override
            protected Response doInCommand(Space space) throws AdhocListsException {
                // Validation runs before any storage and throws a 400 with the first reported
                // error.
                validateBoard(board);

                // A board without a name passes through unsaved but still gets 200; the board is
                // saved before its filter, both under the space's key.
                if (TextUtils.stringSet(board.getName())) {
                    boardManager.save(space.getKey(), board);

                    Filter filter = new Filter(getLabels(labels));
                    filter.setParent(parent);
                    filterManager.save(space.getKey(), board, filter);
                }

                return Response.ok().build();
            }
        }.execute(spaceKey);
    }

    /**
     * Returns the stored board named boardName in the space as JSON, or 204 when none is found.
     */
    @GET
    @PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW, PermissionRequired.Type.SHOWBOARD})
    @Path("/{spaceKey}/board")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getSpaceBoard(final @PathParam("spaceKey") String spaceKey, final @QueryParam("boardName") String boardName) {
        return new SpaceRestCommand() {
            @Override
            protected Response doInCommand(Space space) {
                // Looks up by the path key as given rather than by the resolved space's key.
                Board board = boardManager.get(spaceKey, boardName);
                if (board != null) {
                    return Response.ok(board).build();
                } else {
                    return Response.noContent().build();
                }
            }
        }.execute(spaceKey);
    }

    /**
     * Returns the next slice of a container's entries as HTML plus a flag telling whether more
     * remain, used to page a container beyond its first rows.
     */
    @GET
    @PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW})
    @Path("/{spaceKey}/more")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response more(final @PathParam("spaceKey") String spaceKey, final @QueryParam("label") String containerLabels, final @QueryParam("labels") String filterLabels, final @QueryParam("allKeys") String allBoardKeys,
                         final @QueryParam("parentId") long parentId, final @QueryParam("pageId") long pageId, final @QueryParam("start") int start, final @QueryParam("maxRows") int maxRows) {
        return new SpaceRestCommand() {
            @Override
            protected Response doInCommand(Space space) throws AdhocListsException {
                getLabels(containerLabels);

                Page parent = null;
                // A parentId or pageId of zero or below means none; positive ids go through
                // getPage, not the nullable lookup.
                if (parentId > 0) {
                    parent = (Page) getPage(parentId);
                }

                ResolvedFilter filter = new ResolvedFilter(getLabels(filterLabels), parent);
                // allKeys is a colon-separated list of board keys: "a:b:a" becomes the set {a, b},
                // duplicates collapsing.
                Set<String> boardKeySet = Sets.newHashSet(allBoardKeys.split(":"));
                BoardViewContext viewContext = new BoardViewContext(spaceKey, boardKeySet);
                // maxRows 0 means no limit, so the view context count becomes Integer.MAX_VALUE;
                // other values are used as given.
                viewContext.setCount((maxRows == 0) ? Integer.MAX_VALUE : maxRows);

                if (pageId > 0) {
                    Page boardPage = (Page) getPage(pageId);
                    viewContext.setPage(boardPage);
                }

                // The container is rebuilt from its label string, and start is the offset of the
                // first entry to return.
                ResolvedContainer container = labelBoardResolver.getExpandedContainer(viewContext, filter, new Container(containerLabels), start);
                // Only the entities are rendered into the template; the flag is passed separately
                // in MorePages.
                String pageHtml = renderTemplateHtml("templates/adhoclists/vm/boards/containerpages.vm", "entities", container.getEntities());
                return Response.ok(new MorePages(pageHtml, container.isHasMoreEntities())).build();
            }
        }.execute(spaceKey);
    }

    /**
     * Renders an unsaved board with the filter stored for it, returning the HTML as plain text.
     */
    @POST
    @PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW, PermissionRequired.Type.SHOWBOARD})
    @Path("/{spaceKey}/preview")
    @Produces({MediaType.TEXT_PLAIN})
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response preview(final @PathParam("spaceKey") String spaceKey, final Board board) {
        return new SpaceRestCommand() {
            @Override
            protected Response doInCommand(Space space) throws AdhocListsException {
                // Same 400 on an invalid board as save, checked before any filter lookup.
                validateBoard(board);

                Filter filter = filterManager.get(spaceKey, board);

                // Preview mode is set on the context before the filter is resolved, so resolution
                // sees the preview context.
                BoardViewContext viewContext = new BoardViewContext(spaceKey, board.getAllKeys());
                viewContext.setPreview(true);

                ResolvedFilter resolvedFilter = filterManager.resolve(filter, viewContext);

                return Response.ok(boardRenderer.renderEmbedded(viewContext, board, resolvedFilter)).build();
            }
        }.execute(spaceKey);
    }

    /**
     * Builds the board designer HTML for content contentId from the JSON markup in the body,
     * filling in a filter from the query parameters when the markup has none.
     */
    @POST
    @Path("/{contentId}/edit")
    @PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW, PermissionRequired.Type.EDIT, PermissionRequired.Type.SHOWBOARD})
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.TEXT_PLAIN})
    public Response editBoard(final @PathParam("contentId") long contentId, final @QueryParam("parent") String parent, final @QueryParam("filterspacekey") String filterSpaceKey,
                              final @QueryParam("labels") String labels, final String boardMarkup, final @QueryParam("id") String boardId, final @QueryParam("depth") String depth, final @QueryParam("allSpaces") boolean allSpaces) {
        return new ContentRestCommand() {
            @Override
            protected Response doInCommand(ConfluenceEntityObject ceo) throws AdhocListsException {
                Map<String, Object> context = new HashMap<>();

                // Markup that the JSON serializer cannot turn into a board yields null, which is
                // reported with the markup in the message.
                Board board = boardJsonSerializer.deserialize(boardMarkup);
                if (board == null) {
                    throw new AdhocListsException("Error parsing board " + boardMarkup);
                }

                // only applies to ContentEntityObjects
                Map<String, Cards> existingCards = (ceo instanceof ContentEntityObject) ? cardManager.getAllExistingCards((ContentEntityObject) ceo, board) : null;
                // A board without a filter gets one from parent, filterspacekey, labels, depth and
                // allSpaces, and is serialized again so the markup passed to the template includes
                // it; markup that already has a filter is passed on untouched.
                if (board.getFilter() == null) {
                    Filter filter = new Filter();
                    board.setFilter(filter);

                    filter.setParent(parent);
                    filter.setSpaceKey(filterSpaceKey);
                    filter.setLabels(getLabels(labels));
                    // A blank depth becomes 0, while a non-numeric depth raises
                    // NumberFormatException.
                    filter.setDepth((TextUtils.stringSet(depth)) ? Integer.parseInt(depth) : 0);
                    filter.setAllSpaces(allSpaces);

                    context.put("boardMarkup", boardJsonSerializer.serialize(board));
                } else {
                    context.put("boardMarkup", boardMarkup);
                }

                // Cards are merged into the markup stored under "boardMarkup", so a filter added
                // above is kept; non-ContentEntityObject content gives null here.
                String boardMarkupWithCards = (existingCards != null) ? makeCardBoard((String) context.get("boardMarkup"), existingCards) : null;
                // Loaded from global configuration on each request rather than cached in this
                // class.
                int defaultMaxRows = globalConfigManager.loadGlobalConfig().getMaxBoardRows();

                context.put("board", board);

                // The card-bearing markup is exposed only when it differs from the plain
                // markup. When there are no existing cards, makeCardBoard returns the same string,
                // so the key stays absent; a null result also leaves it absent.
                if (StringUtils.isNotBlank(boardMarkupWithCards)
                        && !boardMarkupWithCards.equals(context.get("boardMarkup"))) {
                    context.put("boardMarkupWithCards", boardMarkupWithCards);
                }

                // Context keys are read by editboard.vm; the same space key also selects the space
                // templates below.
                context.put("spaceKey", getSpaceKey(ceo));
                context.put("filter", board.getFilter());
                context.put("styles", Styles.getInstance());
                context.put("pageFilter", true);
                // Passing null asks for templates not bound to a space, shown beside the space's
                // own templates.
                context.put("globalTemplates", adhocTemplateManager.getPageTemplates(null));
                context.put("spaceTemplates", adhocTemplateManager.getPageTemplates(getSpaceKey(ceo)));
                context.put("defaultMaxRows", defaultMaxRows);
                String response = renderTemplateHtml("/templates/adhoclists/vm/boards/rte/editboard.vm", context);
                // Published only after the template has rendered.
                eventPublisher.publish(new BoardDesignerOpenedEvent());
                return Response.ok(response).build();
            }
        }.execute(contentId);
    }

    /**
     * Runs the board validator and rejects the board with 400 when any error is reported; only the
     * message of whichever error the set's iterator yields first reaches the client.
     */
    private void validateBoard(Board board) throws AdhocListsRestException {
        Set<BoardValidator.BoardValidationError> errors = boardValidator.validate(board);
        if (errors.size() > 0) {
            throw new AdhocListsRestException(Response.Status.BAD_REQUEST, errors.iterator().next().getErrorMessage());
        }
    }

    private String makeCardBoard(String boardJson, Map<String, Cards> existingCards) {
        if (existingCards.size() == 0) {
            return boardJson;
        }

        Board board = boardJsonSerializer.deserialize(boardJson);
        for (Board.Row row : board.getRows()) {
            for (Board.Column column : row.getColumns()) {
                for (Container container : column.getContainers()) {
                    if (existingCards.containsKey(container.getKey())) {
                        List<Card> cards = existingCards.get(container.getKey()).getForStorage();
                        List<String> cardBodies = Lists.newArrayList();

                        for (Card card : cards) {
                            if (TextUtils.stringSet(card.getBody())) {
                                cardBodies.add(card.getBody());
                            }
                        }

                        // Containers whose stored cards all have blank bodies keep the cards
                        // already in the markup rather than being emptied.
                        if (!cardBodies.isEmpty()) {
                            container.setCards(cardBodies);
                        }
                    }
                }
            }
        }
        // Even when no container changed, the result is the reserialized board, which need not
        // match the input text.
        return boardJsonSerializer.serialize(board);
    }

    /**
     * Names a card by id when the id is non-null and non-empty, else by title; the id wins when
     * both are given, and null is returned when neither is set.
     */
    private Card makeCardReference(String id, String title) {
        if (TextUtils.stringSet(id)) {
            return new Card(id, null);
        } else if (TextUtils.stringSet(title)) {
            return new Card(null, title);
        } else {
            return null;
        }
    }

    private Card makeCardReference(long id, String title) {
        if (id > 0) {
            return new Card(Long.toString(id), null);
        } else if (TextUtils.stringSet(title)) {
            return new Card(null, title);
        } else {
            return null;
        }
    }

    /**
     * Supplies the base class with the XML serializer for boards, unlike the JSON one used for
     * designer markup in this class.
     */
    @Override
    public BoardSerializer getSerializer() {
        return boardXmlSerializer;
    }
}
