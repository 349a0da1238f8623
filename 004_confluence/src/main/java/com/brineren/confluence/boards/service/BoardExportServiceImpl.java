/*
 * Renders board macros and moves cards written inline in a macro body into stored plain cards.
 * Both public methods start from getBoard, which finds the board from inline JSON, from saved
 * boards or from the popular-labels fallback. renderBoard builds a view context holding the row
 * limit, export flag, page and read-only state, resolves the filter against it, and picks preview
 * or embedded rendering. importMarkupCards adds the markup cards not yet stored, then clears the
 * board, writes its JSON back into the matching macro and saves the page quietly.
 */
package com.brineren.confluence.boards.service;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoclists.boards.BoardCreator;
import com.brineren.confluence.adhoclists.cards.CardManager;
import com.brineren.confluence.adhoclists.cards.model.Card;
import com.brineren.confluence.adhoclists.cards.model.Cards;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;
import com.brineren.confluence.adhoclists.filter.FilterManager;
import com.brineren.confluence.adhoclists.license.AdhocLicenseManager;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;
import com.brineren.confluence.adhoclists.storage.BoardManager;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;
import com.brineren.confluence.boards.macro.BoardMacroParameters;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.BoardViewContext;
import com.brineren.confluence.boards.renderer.BoardExportRenderer;
import com.brineren.confluence.boards.rest.model.NewCard;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BoardExportServiceImpl implements BoardExportService {

    private static final Logger log = LoggerFactory.getLogger(BoardExportServiceImpl.class);

    private final BoardManager boardManager;
    private final BoardExportRenderer boardExportRenderer;
    private final FilterManager filterManager;
    private final PermissionManager permissionManager;
    private final BoardCreator boardCreator;
    private final CardManager cardManager;
    private final PageManager pageManager;
    private final GlobalConfigManager globalConfigManager;
    private final AdhocLicenseManager licenseManager;
    private final XhtmlContent xhtmlContent;
    private final BoardService boardService;

    @Autowired
    public BoardExportServiceImpl(BoardManager boardManager, BoardExportRenderer boardExportRenderer, FilterManager filterManager,
                                  @ComponentImport PermissionManager permissionManager, BoardCreator boardCreator, CardManager cardManager, @ComponentImport PageManager pageManager, GlobalConfigManager globalConfigManager,
                                  AdhocLicenseManager licenseManager, @ComponentImport XhtmlContent xhtmlContent, BoardService boardService) {
        this.boardManager = boardManager;
        this.boardExportRenderer = boardExportRenderer;
        this.filterManager = filterManager;
        this.permissionManager = permissionManager;
        this.boardCreator = boardCreator;
        this.cardManager = cardManager;
        this.pageManager = pageManager;
        this.globalConfigManager = globalConfigManager;
        this.licenseManager = licenseManager;
        this.xhtmlContent = xhtmlContent;
        this.boardService = boardService;
    }

    @Override
    public String renderBoard(BoardMacroParameters params) throws MacroException {
        Board board = getBoard(params);
        BoardViewContext viewContext = makeBoardViewContext(params, board);
        try {
            // When getting the host page fails, setViewPermissions finds no page on the context
            // and makes the view read-only.
            viewContext.setPage(params.getAbstractPage());
        } catch (Exception e) {
            // rendering goes on without a page
        }
        // Must follow setPage, because read-only is decided from the page. The filter is then
        // resolved against the finished context.
        setViewPermissions(viewContext, params);
        ResolvedFilter filter = filterManager.resolve(params.filter, viewContext);
        if (params.preview) {
            return boardExportRenderer.renderPreview(viewContext, board, filter);
        } else {
            // The cards-only or pages-only restriction applies only to embedded rendering; preview
            // returns before reaching it.
            if (board.isCardsOnlyBoard()) viewContext.setCardsOnly();
            else if (board.isPagesOnlyBoard()) viewContext.setPagesOnly();
            return boardExportRenderer.renderEmbedded(viewContext, board, filter);
        }
    }

    /**
     * Lookup order: a non-blank body is parsed as the board's JSON, and a parse failure throws.
     * Otherwise the board is fetched by space key and name, then by name alone. If the name equals
     * the localized popular-labels title, the board is built fresh for the space. Anything still
     * missing throws, so callers never receive null.
     */
    protected Board getBoard(BoardMacroParameters parameters) throws MacroException {
        Board board;
        if (StringUtils.isNoneBlank(parameters.body)) {
            board = boardManager.parseJson(parameters.body);
            if (board == null) {
                throw new MacroException("Error parsing board " + parameters.name);
            }
        } else {
            board = boardManager.get(parameters.spaceKey, parameters.name);
            if (board == null) {
                board = boardManager.get(parameters.name);
            }
            if (board == null && ConfluenceActionSupport.getTextStatic("title.labels.popular").equals(parameters.name)) {
                board = boardCreator.createPopularLabelsBoard(parameters.spaceKey);
            }
        }
        if (board == null) {
            throw new MacroException("board '" + parameters.name + "' does not exist");
        }
        return board;
    }

    private BoardViewContext makeBoardViewContext(BoardMacroParameters params, Board board) {
        BoardViewContext boardViewContext = new BoardViewContext(params.spaceKey, board.getAllKeys());
        // The row limit combines global configuration, the board's own maximum and the license
        // state through AdhocListsUtils.
        final int max = AdhocListsUtils.retrieveMaximumRowsForBoard(globalConfigManager, board.getMaxRows(), licenseManager.isLicensed());
        boardViewContext.setCount(max);
        List<String> supportedExportFormats = Arrays.asList(SUPPORTED_EXPORT_FORMATS);
        // Only pdf, word and preview output types set page export; a null or any other output type
        // leaves it unset.
        if (supportedExportFormats.contains(params.outputType))
            boardViewContext.setPageExport(true);
        boardViewContext.setHostPageIncluded(params.hostPageIncluded);
        return boardViewContext;
    }

    private void setViewPermissions(BoardViewContext viewContext, BoardMacroParameters parameters) {
        // Read-only when the macro asks for it or there is no page. Otherwise the view is editable
        // only for a logged-in user with edit permission on that page while the app is licensed.
        // For example, an anonymous viewer on a licensed page still gets read-only.
        if (parameters.readOnly || viewContext.getPage() == null) {
            viewContext.setReadOnly(true);
        } else {
            viewContext.setReadOnly(
                    AuthenticatedUserThreadLocal.get() == null
                            || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, viewContext.getPage())
                            || !licenseManager.isLicensed()
            );
        }
    }

    /**
     * @param parameters      parameters of board's macro
     * @param contentEntity   page object
     */
    @Override
    public void importMarkupCards(BoardMacroParameters parameters, ContentEntityObject contentEntity) throws MacroException {
        // Resolving the board first means a missing board throws before any card is read or
        // written.
        Board board = getBoard(parameters);
        // get all markup cards
        Map<String, List<ResolvedCard>> cardsFromMarkup = cardManager.getAllPredefinedCards(contentEntity, board);
        // Stops quietly unless the entity is a saved AbstractPage (non-zero id) at its latest
        // version and the markup holds at least one card.
        if (contentEntity == null || contentEntity.getId() == 0 || !(contentEntity instanceof AbstractPage) || !contentEntity.isLatestVersion() || cardsFromMarkup.isEmpty()) {
            return;
        }

        // get all existing cards for this board
        Map<String, Cards> existingCards = cardManager.getAllExistingCards(contentEntity, board);
        // get missing markup cards (cardsFromMarkup not present in existing cards)
        for (final String containerKey : cardsFromMarkup.keySet()) {
            // Null when the container has no stored cards, in which case every markup card in it
            // is added.
            final Cards plainCards = existingCards.get(containerKey);
            Iterable<ResolvedCard> cardsToAdd = Iterables.filter(cardsFromMarkup.get(containerKey), new Predicate<ResolvedCard>() {
                @Override
                public boolean apply(ResolvedCard markupCard) {
                    if (plainCards != null) {
                        for (Card pageCard : plainCards.getForStorage()) {
                            if (pageCard.getBody() != null && pageCard.makeTitle().equals(markupCard.getTitle())) {
                                return false;
                            }
                            if (pageCard.getId() != null) {
                                // Stored card ids are read as page ids here; when no page is
                                // found, the loop moves on to the next stored card.
                                Page page = pageManager.getPage(Long.valueOf(pageCard.getId()));
                                if (page != null && page.getTitle().equals(markupCard.getTitle())) {
                                    return false;
                                }
                            }
                        }
                    }
                    return true;
                }
            });
            // add missing markup cards to board
            NewCard[] newCardsToAdd = StreamSupport.stream(cardsToAdd.spliterator(),false)
                    .map(it -> new NewCard(it.getId(), it.getBody(), containerKey)).collect(Collectors.toList()).toArray(new NewCard[0]);
            // Nothing is written for a container whose markup cards all exist already.
            if(newCardsToAdd.length > 0) {
                boardService.addPlainCardsToBoard((AbstractPage) contentEntity, newCardsToAdd);
            }
        }
        // remove markup cards
        try {
            board.clear();
            // parameters.body now holds the cleared board's JSON; that is the value the updater
            // puts into the macro.
            parameters.body = boardManager.serializeJson(board);
            // The page is loaded again by id, and only its body string is rewritten before saving.
            AbstractPage abstractPage = pageManager.getAbstractPage(contentEntity.getId());
            String body = xhtmlContent.updateMacroDefinitions(abstractPage.getBodyAsString(), new DefaultConversionContext(abstractPage.toPageContext()),
                    new BoardMacroDefinitionUpdater(parameters));
            abstractPage.setBodyAsString(body);

            // The cleanup save sends no notifications or events and keeps the last modifier, so it
            // does not show as a user's edit.
            DefaultSaveContext saveContext = DefaultSaveContext.builder()
                    .suppressNotifications(true)
                    .updateLastModifier(false)
                    .suppressEvents(true)
                    .build();
            pageManager.saveContentEntity(abstractPage, saveContext);
        } catch (XhtmlException e) {
            // Only the XHTML step is caught. Cards already added stay, the page keeps its markup
            // cards because the save is never reached, and a later run skips those cards since
            // matching is by title.
            log.error("Could not remove cards from the markup in board " + parameters.name, e);
        }
    }

    /**
     * Rewrites the body of one board macro only: the one named adhocboard whose macro id equals
     * parameters.macroId. Every other macro, including other boards on the page, is returned
     * unchanged.
     */
    private class BoardMacroDefinitionUpdater implements MacroDefinitionUpdater {
        private BoardMacroParameters parameters;

        public BoardMacroDefinitionUpdater(BoardMacroParameters parameters) {
            this.parameters = parameters;
        }

        @Override
        public MacroDefinition update(MacroDefinition macroDefinition) {
            // A macro without a defined id never matches, so get() is only reached when an id
            // exists.
            if (macroDefinition.getName().equals("adhocboard") &&
                    macroDefinition.getMacroId().isDefined() &&
                    macroDefinition.getMacroId().get().getId().equals(parameters.macroId)) {
                macroDefinition.setBody(new PlainTextMacroBody(parameters.body));
            }
            return macroDefinition;
        }
    }
}
