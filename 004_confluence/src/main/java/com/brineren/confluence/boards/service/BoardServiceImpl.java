/*
 * Backs a board whose containers stand for sets of labels. It stores plain text cards and page
 * cards through CardManager, one list per board page and container key. Write methods run inside
 * transactionTemplate: they change the stored lists, add or remove each container's labels on the
 * cards' pages, and publish card events. Containers with personal "@" labels also produce
 * CardMovedOnBoardEvent notifications. Read methods turn the board filter into a ResolvedFilter
 * with a resolved parent page, then fetch cards per container through LabelBoardResolver or pages
 * through CQL search. convertPlainCardToPageCard is built from other public methods called inside
 * its own transaction.
 */
package com.brineren.confluence.boards.service;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentBody;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.adhoclists.boards.events.BoardPageCreatedEvent;
import com.brineren.confluence.adhoclists.boards.events.CardCreatedEvent;
import com.brineren.confluence.adhoclists.boards.events.CardMovedOnBoardEvent;
import com.brineren.confluence.adhoclists.boards.events.CardUpdatedEvent;
import com.brineren.confluence.adhoclists.boards.view.LabelBoardResolver;
import com.brineren.confluence.adhoclists.boards.view.model.RenderedCard;
import com.brineren.confluence.adhoclists.boards.view.model.ResolvedContainer;
import com.brineren.confluence.adhoclists.boards.view.model.SimplifiedCard;
import com.brineren.confluence.adhoclists.cards.CardManager;
import com.brineren.confluence.adhoclists.cards.model.Card;
import com.brineren.confluence.adhoclists.cards.model.Cards;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;
import com.brineren.confluence.adhoclists.license.AdhocLicenseManager;
import com.brineren.confluence.adhoclists.model.Filter;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;
import com.brineren.confluence.adhoclists.rest.PermissionRequired;
import com.brineren.confluence.adhoclists.templates.AdhocTemplateManager;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;
import com.brineren.confluence.boards.exception.ComalaBoardsException;
import com.brineren.confluence.boards.exception.ComalaBoardsRestException;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.BoardViewContext;
import com.brineren.confluence.boards.model.Container;
import com.brineren.confluence.boards.rest.model.BoardCards;
import com.brineren.confluence.boards.rest.model.NewCard;
import com.brineren.confluence.boards.rest.model.PageBasicInfo;
import com.brineren.confluence.boards.util.BoardUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class BoardServiceImpl implements BoardService {

    /**
     * Holds the card list of each board page and container key. Every add, update, move and
     * removal in this class goes through it.
     */
    private final CardManager cardManager;

    private final LabelManager labelManager;

    private final PageManager pageManager;

    private final PageTemplateManager pageTemplateManager;

    /**
     * Wraps each write so that card list changes, label changes and event publishing run as one
     * unit.
     */
    private final TransactionTemplate transactionTemplate;

    private final GlobalConfigManager globalConfigManager;

    private final AdhocLicenseManager licenseManager;

    /**
     * Builds RenderedCard views of cards and expands containers into pages of entries for reading.
     */
    private final LabelBoardResolver labelBoardResolver;

    private final XhtmlContent xhtmlContent;

    private final ContentService contentService;

    private final I18nResolver i18nResolver;

    private final PermissionManager permissionManager;

    private final EventPublisher eventPublisher;

    private final UserAccessor userAccessor;

    private final AdhocTemplateManager adhocTemplateManager;
    /**
     * Used only by searchPagesByTitleAndFilter.
     */
    private final BoardCqlSearchService boardCqlSearchService;

    @Autowired
    public BoardServiceImpl(
            CardManager cardManager,
            @ComponentImport LabelManager labelManager,
            @ComponentImport PageManager pageManager,
            @ComponentImport PageTemplateManager pageTemplateManager,
            @ComponentImport TransactionTemplate transactionTemplate,
            GlobalConfigManager globalConfigManager,
            AdhocLicenseManager licenseManager,
            LabelBoardResolver labelBoardResolver,
            @ComponentImport XhtmlContent xhtmlContent,
            @ComponentImport @Qualifier("contentService") ContentService contentService,
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport PermissionManager permissionManager,
            @ComponentImport EventPublisher eventPublisher,
            @ComponentImport UserAccessor userAccessor,
            AdhocTemplateManager adhocTemplateManager,
            BoardCqlSearchService boardCqlSearchService
    ) {
        this.cardManager = cardManager;
        this.labelManager = labelManager;
        this.pageManager = pageManager;
        this.pageTemplateManager = pageTemplateManager;
        this.transactionTemplate = transactionTemplate;
        this.globalConfigManager = globalConfigManager;
        this.licenseManager = licenseManager;
        this.labelBoardResolver = labelBoardResolver;
        this.xhtmlContent = xhtmlContent;
        this.contentService = contentService;
        this.i18nResolver = i18nResolver;
        this.permissionManager = permissionManager;
        this.eventPublisher = eventPublisher;
        this.userAccessor = userAccessor;
        this.adhocTemplateManager = adhocTemplateManager;
        this.boardCqlSearchService = boardCqlSearchService;
    }

    /**
     * Stores the card inside a transaction, then builds the result from the request body rather
     * than re-reading storage. Notification happens after the transaction, and the rendered card
     * is wrapped in SimplifiedCard for the response.
     */
    @Override
    public RenderedCard addPlainCardToBoard(AbstractPage abstractPage, NewCard card) {
        transactionTemplate.execute(() -> {
            cardManager.addCard(abstractPage, new Card(card), card.getContainerId());
            eventPublisher.publish(new CardCreatedEvent());
            return null;
        });

        ResolvedCard resolvedCard = new ResolvedCard(card.getBody());
        notifyOnCardCreation(abstractPage, resolvedCard, card.getContainerId());
        RenderedCard renderedCard = labelBoardResolver.makeRenderedCard(abstractPage, resolvedCard);
        return new SimplifiedCard(renderedCard);
    }

    /**
     * Batch variant. It publishes one CardCreatedEvent for the whole batch, including an empty
     * array. It sends no personal notifications and returns nothing.
     */
    @Override
    public void addPlainCardsToBoard(AbstractPage abstractPage, NewCard[] cards) {
        transactionTemplate.execute(() -> {
            Arrays.stream(cards).forEach(card ->
                    cardManager.addCard(abstractPage, new Card(card), card.getContainerId()));
            eventPublisher.publish(new CardCreatedEvent());
            return null;
        });
    }

    /**
     * Expects at least two elements. cards[0] identifies the stored card and its container, and
     * cards[1] only supplies the new body. With fewer elements the array access throws. The
     * returned card is rendered from the cards[1] body.
     */
    @Override
    public RenderedCard updatePlainCards(AbstractPage abstractPage, NewCard[] cards) {
        ResolvedCard resolvedCard;

        transactionTemplate.execute(() -> {
            NewCard cardToUpdate = cards[0];
            cardManager.updateCard(abstractPage, new Card(cardToUpdate), cardToUpdate.getContainerId(), cards[1].getBody());
            eventPublisher.publish(new CardUpdatedEvent());
            return null;
        });

        resolvedCard = new ResolvedCard(cards[1].getBody());

        RenderedCard renderedCard = labelBoardResolver.makeRenderedCard(abstractPage, resolvedCard);
        return new SimplifiedCard(renderedCard);
    }

    /**
     * Deletion is a move with a null target container and a null reference card. No labels are
     * touched and no event is published.
     */
    @Override
    public void deletePlainCardFromBoard(AbstractPage abstractPage, NewCard card) {
        transactionTemplate.execute(() -> {
            cardManager.moveCard(abstractPage, new Card(card), card.getContainerId(), null, null);
            return null;
        });
    }

    /**
     * Visits every container in every column of every row. For each stored card with a non-blank
     * id, it treats the id as a page id and strips that container's labels from the page, then
     * drops the container's whole list. The id must be numeric, or Long.parseLong throws and the
     * walk stops.
     */
    @Override
    public void clearBoard(AbstractPage abstractPage, Board board) {
        transactionTemplate.execute(() -> {
            board.getRows().forEach(row -> {
                row.getColumns().forEach(column -> {
                    column.getContainers().forEach(container -> {
                        String key = container.getKey();
                        Cards cards = cardManager.getCards(abstractPage, key);
                        for (Card card : cards.getForStorage()) {
                            // Cards with a blank id are skipped, since there is no page to
                            // unlabel.
                            if (StringUtils.isNotBlank(card.getId())) {
                                removeLabelsFromPage(key, pageManager.getAbstractPage(Long.parseLong(card.getId())));
                            }
                        }
                        // Runs after the label loop because the stored list is what tells which
                        // pages to unlabel.
                        cardManager.removeCards(abstractPage, key);
                    });
                });
            });
            return null;
        });
    }

    /**
     * Has two paths. A non-blank body means a new page is created from the card text after
     * validation. A blank body means card.getId() is an existing page id, which gets the
     * container's labels and is stored as given. Both paths publish BoardPageCreatedEvent.
     * Notification runs after the transaction, using the id, title and URL of the rendered result.
     */
    @Override
    public RenderedCard addPageCardToBoard(AbstractPage abstractPage, NewCard card, Long templateId) {
        String containerId = card.getContainerId();
        RenderedCard finalRenderedCard = transactionTemplate.execute(() -> {
            RenderedCard renderedCard = null;
            if (StringUtils.isNotBlank(card.getBody())) {
                ResolvedCard resolvedCard = new ResolvedCard(card.getBody());
                validateNewPageCreation(abstractPage, resolvedCard);

                Page page = createNewConfluencePage(abstractPage, containerId, resolvedCard, templateId);
                if (page != null) {
                    // Only the page id is stored with a null body, since the page itself holds the
                    // title and content.
                    cardManager.addCard(abstractPage, new Card(Long.toString(page.getId()), null), containerId);
                    renderedCard = new RenderedCard(page, true);
                }
            } else {
                Page page = pageManager.getPage(Long.parseLong(card.getId()));
                addLabelsToPage(containerId, page);
                cardManager.addCard(abstractPage, new Card(card), containerId);
                renderedCard = new RenderedCard(page, true);
            }

            eventPublisher.publish(new BoardPageCreatedEvent());
            return new SimplifiedCard(renderedCard);
        });
        // Builds a ResolvedCard from the rendered page so that notification events carry the
        // page's title and URL.
        notifyOnCardCreation(abstractPage, new ResolvedCard(finalRenderedCard.getId(), finalRenderedCard.getTitle(), finalRenderedCard.getUrl()), card.getContainerId());
        return finalRenderedCard;
    }

    /**
     * Removes the card from the stored list first, then strips the container's labels from its
     * page. Failures in page lookup or label removal, including a non-numeric id, are wrapped in
     * ComalaBoardsException with a localized message. Failures of the earlier moveCard are not
     * wrapped.
     */
    @Override
    public void deletePageCardFromBoard(AbstractPage abstractPage, NewCard card) {
        String containerId = card.getContainerId();
        transactionTemplate.execute(() -> {
            cardManager.moveCard(abstractPage, new Card(card), containerId, null, null);
            try {
                Page page = pageManager.getPage(Long.parseLong(card.getId()));
                removeLabelsFromPage(containerId, page);
                return null;
            } catch (Exception | Error e) {
                throw new ComalaBoardsException(i18nResolver.getText("comala-boards.exceptions.service.delete-page-card"), e);
            }
        });
    }

    /**
     * Reads the card that precedes the plain card before deleting it, because after deletion the
     * plain card can no longer be located in the list. It then creates the page card: with a
     * non-blank body a new page is made, with a null templateId the page body comes from the card
     * text. Finally it moves the new card within the same container, passing beforeCard as the
     * position reference.
     */
    @Override
    public RenderedCard convertPlainCardToPageCard(AbstractPage abstractPage, NewCard card, @Nullable Long templateId) {
        return transactionTemplate.execute(() -> {
            String containerId = card.getContainerId();
            Cards cards = cardManager.getCards(abstractPage, containerId);
            Card beforeCard = cards.getCardBefore(card);

            deletePlainCardFromBoard(abstractPage, card);
            RenderedCard renderedCard = addPageCardToBoard(abstractPage, card, templateId);
            cardManager.moveCard(abstractPage, renderedCard.toCard(), containerId, containerId, beforeCard);

            return new SimplifiedCard(renderedCard);
        });
    }

    /**
     * A null cardTo moves cardFrom within its own container with no reference card and publishes
     * nothing. Otherwise, a card with an id is treated as a page card and its labels are switched
     * from the old container to the new one. The stored card is then moved, and a move event is
     * published with the caller's notify flag.
     */
    @Override
    public void moveCard(AbstractPage abstractPage, NewCard cardFrom, NewCard cardTo, boolean notify) {
        transactionTemplate.execute(() -> {
            if (cardTo != null) {
                ResolvedCard resolvedCard = null;
                if (StringUtils.isNotBlank(cardFrom.getId())) {
                    try {
                        Page page = pageManager.getPage(Long.parseLong(cardFrom.getId()));
                        removeLabelsFromPage(cardFrom.getContainerId(), page);
                        // Removal runs before adding, so labels shared by both containers end up
                        // on the page.
                        addLabelsToPage(cardTo.getContainerId(), page);
                        // Captures the page title and URL path for the event, so it shows the page
                        // rather than the card body.
                        resolvedCard = new ResolvedCard(cardFrom.getId(), page.getTitle(), page.getUrlPath());
                    } catch (Exception | Error e) {
                        throw new ComalaBoardsException(i18nResolver.getText("comala-boards.exceptions.service.move-card"), e);
                    }
                }
                // When cardTo equals cardFrom (per NewCard.equals), a null reference card is
                // passed instead of the card itself.
                cardManager.moveCard(abstractPage, new Card(cardFrom), cardFrom.getContainerId(), cardTo.getContainerId(), isSameBaseCard(cardFrom, cardTo) ? null : new Card(cardTo));
                publishCardMoved(abstractPage, cardFrom, cardTo, resolvedCard, notify);
            } else {
                cardManager.moveCard(abstractPage, new Card(cardFrom), cardFrom.getContainerId(), cardFrom.getContainerId(), null);
            }
            return null;
        });
    }

    /**
     * Returns two maps keyed by container id: the rendered cards starting at startIndex, and
     * whether more cards follow. A repeated id in containerIds overwrites its earlier map entries.
     */
    @Override
    public BoardCards resolveBoardCards(AbstractPage abstractPage, Board board, @Nullable String[] containerIds, int startIndex) {
        ResolvedFilter resolvedFilter = getResolvedFilter(abstractPage, board.getFilter());

        BoardViewContext boardViewContext = new BoardViewContext(abstractPage.getSpaceKey(), board.getAllKeys());
        // Page size is derived by AdhocListsUtils from the global config, the board's maxRows and
        // whether the license manager reports a license.
        boardViewContext.setCount(AdhocListsUtils.retrieveMaximumRowsForBoard(globalConfigManager, board.getMaxRows(), licenseManager.isLicensed()));
        boardViewContext.setPage(abstractPage);
        // No container ids given: resolve every container of the board
        if (containerIds == null || containerIds.length == 0) {
            containerIds = boardViewContext.getAllKeys().toArray(new String[0]);
        }
        Map<String, ArrayList<RenderedCard>> containerCards = new HashMap<>();
        Map<String, Boolean> containerHasMoreCards = new HashMap<>();
        for (String containerId : containerIds) {
            ResolvedContainer resolvedContainer = labelBoardResolver.getExpandedContainer(boardViewContext, resolvedFilter, new Container(containerId), startIndex);
            containerHasMoreCards.put(containerId, resolvedContainer.isHasMoreEntities());
            // Each entity is wrapped in SimplifiedCard, then copied into an ArrayList because the
            // map's value type is ArrayList.
            List<RenderedCard> cards = resolvedContainer.getEntities().stream().map(SimplifiedCard::new).collect(Collectors.toList());
            containerCards.put(containerId, new ArrayList<>(cards));
        }
        return new BoardCards(containerCards, containerHasMoreCards);
    }

    /**
     * Both keys, globalTemplates and spaceTemplates, are always present, even when empty. Global
     * templates are fetched with a null space key. Each entry carries the template id as a string
     * and its name.
     */
    @Override
    public Map<String, List<PageBasicInfo>> getAvailablePageTemplates(Space space) {
        Map<String, List<PageBasicInfo>> availablePageTemplates = new HashMap<>();
        availablePageTemplates.put("globalTemplates", new ArrayList<>());
        availablePageTemplates.put("spaceTemplates", new ArrayList<>());

        List<PageTemplate> globalTemplates = adhocTemplateManager.getPageTemplates(null);
        if (globalTemplates != null) {
            globalTemplates.forEach(pageTemplate ->
                    availablePageTemplates.get("globalTemplates")
                            .add(new PageBasicInfo(Long.toString(pageTemplate.getId()), pageTemplate.getName())));
        }

        List<PageTemplate> spaceTemplates = adhocTemplateManager.getPageTemplates(space.getKey());
        if (spaceTemplates != null) {
            spaceTemplates.forEach(pageTemplate ->
                    availablePageTemplates.get("spaceTemplates")
                            .add(new PageBasicInfo(Long.toString(pageTemplate.getId()), pageTemplate.getName())));
        }

        return availablePageTemplates;
    }

    /**
     * Resolves the board filter the same way as board rendering. A filter without a space key
     * falls back to the board page's space. The ResolvedFilter is built fresh here, so setting its
     * space key changes no caller's filter.
     */
    @Override
    public List<PageBasicInfo> searchPagesByTitleAndFilter(AbstractPage abstractPage, String searchText, Filter boardFilter, boolean searchAllSpaces) {
        ResolvedFilter resolvedFilter = getResolvedFilter(abstractPage, boardFilter);

        if (StringUtils.isBlank(resolvedFilter.getSpaceKey())) {
            resolvedFilter.setSpaceKey(abstractPage.getSpaceKey());
        }
        return boardCqlSearchService.searchPagesByTitleAndFilter(searchText, resolvedFilter, searchAllSpaces);
    }

    /**
     * Checks title uniqueness in the board page's space first, answering with 409. It then checks
     * the current user's create permission, using the code from
     * PermissionRequired.Type.CREATEPAGE. Because of this order, a user without permission still
     * gets the conflict error when the title is taken.
     */
    private void validateNewPageCreation(AbstractPage abstractPage, ResolvedCard resolvedCard) {
        Page page = pageManager.getPage(abstractPage.getSpaceKey(), resolvedCard.getTitle());
        if (page != null) {
            throw new ComalaBoardsRestException(Response.Status.CONFLICT.getStatusCode(),
                    i18nResolver.getText("comala-boards.exceptions.service.existing-page-error", new Serializable[]{page.getTitle(), page.getSpace().getName()}));
        }
        if (!permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.get(), abstractPage.getSpace(), Page.class)) {
            throw new ComalaBoardsRestException(PermissionRequired.Type.CREATEPAGE.getHttpErrorCode(),
                    i18nResolver.getText("comala-boards.exceptions.service.page-creation-permission", new Serializable[]{abstractPage.getSpace().getName()}));
        }
    }

    /**
     * The parent is the board page when it is a Page, otherwise the space home page. The card
     * content is converted from wiki markup to storage format. A given templateId replaces that
     * body with the template content cleaned by BoardUtils, while the title stays the card title.
     * An unknown template gives 400 and is raised outside the try, so it is not wrapped.
     */
    private Page createNewConfluencePage(AbstractPage abstractPage, String containerId, ResolvedCard resolvedCard, Long templateId) {
        Page parentPage = abstractPage instanceof Page ? (Page) abstractPage : abstractPage.getSpace().getHomePage();
        Content parentPageContent = Content.builder()
                .id(parentPage.getContentId())
                .type(ContentType.PAGE)
                .build();
        ContentBody contentBody = new ContentBody(
                ContentRepresentation.STORAGE,
                xhtmlContent.convertWikiToStorage(resolvedCard.getContent(), new DefaultConversionContext(parentPage.toPageContext()), null));
        if (templateId != null) {
            PageTemplate pageTemplate = pageTemplateManager.getPageTemplate(templateId);
            if (pageTemplate == null) {
                throw new ComalaBoardsRestException(Response.Status.BAD_REQUEST.getStatusCode(), i18nResolver.getText("comala-boards.exceptions.service.template-not-found", new Serializable[]{templateId.toString()}));
            }
            contentBody = new ContentBody(
                    ContentRepresentation.STORAGE,
                    BoardUtils.cleanPageContentFor(pageTemplate.getContent())
            );
        }

        try {
            Content content = Content.builder()
                    .type(ContentType.PAGE)
                    .status(ContentStatus.CURRENT)
                    .title(resolvedCard.getTitle())
                    .parent(parentPageContent)
                    .space(parentPage.getSpaceKey())
                    .body(contentBody)
                    .build();

            // Requests only the id expansion, because the new page is reloaded through PageManager
            // to get the Page entity needed for labelling.
            content = contentService.create(content, new Expansion("id"));
            Page page = pageManager.getPage(content.getId().asLong());
            addLabelsToPage(containerId, page);
            return page;
        } catch (Exception | Error e) {
            // Any failure during creation, reload or labelling surfaces as ComalaBoardsException
            // with a localized message.
            throw new ComalaBoardsException(i18nResolver.getText("comala-boards.exceptions.service.create-page-card"), e);
        }
    }

    /**
     * A blank containerId adds nothing. A label starting with "@" names a user: its username
     * becomes a personal label, added in the PERSONAL namespace with that user as owner. Other
     * labels are added unchanged.
     */
    private void addLabelsToPage(String containerId, Labelable page) {
        if (StringUtils.isNotBlank(containerId)) {
            for (Label label : BoardUtils.getLabelsFromContainerId(containerId)) {
                if (label.toString().startsWith("@")) {
                    String username = getUsernameFromCustomPersonalLabel(label);
                    String sanitizedLabel = BoardUtils.getPersonalPageLabelFromUsername(username);
                    labelManager.addLabel(page, new Label(sanitizedLabel, Namespace.PERSONAL, userAccessor.getUserByName(username)));
                } else {
                    labelManager.addLabel(page, label);
                }
            }
        }
    }

    private String getUsernameFromCustomPersonalLabel(Label label) {
        return BoardUtils.extractUsernameFromString(label.toString());
    }

    /**
     * Mirrors addLabelsToPage and derives personal labels the same way, so that the labels it
     * removes match the ones that were added.
     */
    private void removeLabelsFromPage(String containerId, Labelable page) {
        if (StringUtils.isNotBlank(containerId)) {
            for (Label label : BoardUtils.getLabelsFromContainerId(containerId)) {
                if (label.toString().startsWith("@")) {
                    String username = getUsernameFromCustomPersonalLabel(label);
                    String sanitizedLabel = BoardUtils.getPersonalPageLabelFromUsername(username);
                    labelManager.removeLabel(page, new Label(sanitizedLabel, Namespace.PERSONAL, userAccessor.getUserByName(username)));
                } else {
                    labelManager.removeLabel(page, label);
                }
            }
        }
    }

    /**
     * Decides whether moveCard passes a null reference card instead of the target card.
     */
    private boolean isSameBaseCard(NewCard cardFrom, NewCard cardTo) {
        return cardFrom.equals(cardTo);
    }

    /**
     * Publishes one CardMovedOnBoardEvent per "@" label of the container. Each event has a null
     * source container, the label text as target and notify set to true. A container without "@"
     * labels publishes nothing.
     */
    private void notifyOnCardCreation(AbstractPage abstractPage, ResolvedCard resolvedCard, String containerId) {
        for (Label label : BoardUtils.getLabelsFromContainerId(containerId)) {
            if (label.toString().startsWith("@")) {
                String username = getUsernameFromCustomPersonalLabel(label);
                // Don't notify the current user about cards they created themselves
                if (!StringUtils.equals(username, AuthenticatedUserThreadLocal.get().getName())) {
                    CardMovedOnBoardEvent event = new CardMovedOnBoardEvent(
                            abstractPage,
                            resolvedCard,
                            null,
                            label.toString(),
                            Board.Type.LABEL,
                            true
                    );
                    eventPublisher.publish(event);
                }
            }
        }
    }

    /**
     * For plain cards moveCard passes a null resolvedCard, so the event falls back to a card built
     * from cardFrom's body.
     */
    private void publishCardMoved(AbstractPage abstractPage, NewCard cardFrom, NewCard cardTo, ResolvedCard resolvedCard, boolean notify) {
        resolvedCard = resolvedCard != null ? resolvedCard : new ResolvedCard(cardFrom.getBody());
        CardMovedOnBoardEvent event = new CardMovedOnBoardEvent(
                abstractPage,
                resolvedCard,
                cardFrom.getContainerId(),
                cardTo.getContainerId(),
                Board.Type.LABEL,
                notify
        );
        eventPublisher.publish(event);
    }

    private ResolvedFilter getResolvedFilter(AbstractPage abstractPage, Filter boardFilter) {
        Page parentPage = null;
        if (boardFilter != null && StringUtils.isNotBlank(boardFilter.getParent())) {
            try {
                // "@self" refers to the current page; otherwise the parent is a page id, or a title if not numeric or no page has that id
                parentPage = StringUtils.equalsIgnoreCase("@self", boardFilter.getParent()) && abstractPage instanceof Page ?
                        (Page) abstractPage :
                        pageManager.getPage(Long.parseLong(boardFilter.getParent()));
            } catch (NumberFormatException ignored) {
            }
            // Title lookup covers non-numeric parents and ids with no page. For example, a parent
            // "12345" with no such page id is looked up as a page titled "12345". The lookup uses
            // the filter's space, or else the board page's space.
            if (parentPage == null) {
                parentPage = pageManager.getPage(StringUtils.isNotBlank(boardFilter.getSpaceKey()) ? boardFilter.getSpaceKey() : abstractPage.getSpaceKey(), boardFilter.getParent());
            }
        }

        return new ResolvedFilter(boardFilter, parentPage);
    }

}
