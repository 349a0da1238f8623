/*
 * Fills board containers with pages found through CQL search by label, orders them through the
 * card lists stored on the board page, and cuts out one page of cards. A container is filled
 * either from the descendants of a filter parent page or from a space or all spaces. Containers
 * without a key instead collect pages that carry none of the board's labels. Each path builds a
 * ContainerSieve that holds the current user, admin flag, combined labels and space key for its
 * visibility and edit checks. Found cards are handed to the stored Cards, which are saved back
 * only when marked dirty.
 */
package com.brineren.confluence.adhoclists.boards.view;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.adhoclists.boards.view.model.RenderedCard;
import com.brineren.confluence.adhoclists.boards.view.model.ResolvedContainer;
import com.brineren.confluence.adhoclists.cards.CardManager;
import com.brineren.confluence.adhoclists.cards.model.Cards;
import com.brineren.confluence.adhoclists.cards.model.ResolvedCard;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;
import com.brineren.confluence.boards.model.BoardViewContext;
import com.brineren.confluence.boards.model.Container;
import com.brineren.confluence.boards.model.LabelContainer;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabelBoardResolver extends AbstractBoardResolver implements BoardResolver {

    private final static Logger log = LoggerFactory.getLogger(LabelBoardResolver.class);

    /**
     * Upper bound on pages gathered across search batches. It is checked only after a whole batch
     * is added, so the total can pass it by up to one CQL_QUERY_PAGE_SIZE batch.
     */
    private final int CQL_MAX_RESULTS = AdhocListsUtils.getSystemMaxPageResults();

    private PageManager pageManager;

    private CardManager cardManager;

    private CQLSearchService cqlSearchService;

    public LabelBoardResolver(PermissionManager permissionManager,
                              WikiStyleRenderer wikiStyleRenderer, PageManager pageManager,
                              CardManager cardManager, CQLSearchService cqlSearchService) {
        super(permissionManager, wikiStyleRenderer);
        this.pageManager = pageManager;
        this.cardManager = cardManager;
        this.cqlSearchService = cqlSearchService;
    }

    @Override
    public ResolvedContainer getExpandedContainer(BoardViewContext viewContext, ResolvedFilter filter, Container container, int start) {
        ResolvedContainer resolvedContainer = new ResolvedContainer(container);
        resolvedContainer.setDescriptionHtml(renderDescription(container.getDescription()));
        // For a historical page version only the description is filled in and no search runs, so
        // the container is returned with no entities set.
        if (viewContext.isHistoricalPageVersion()) {
            return resolvedContainer;
        }
        return getPagesByLabel(viewContext, resolvedContainer, filter, start);
    }

    private ResolvedContainer getPagesByLabel(BoardViewContext viewContext, ResolvedContainer container, ResolvedFilter filter, int start) {
        // All-spaces mode wins over a parent page. Only a filter with a parent page and no
        // all-spaces flag searches descendants; the first and last branches both search by space.
        if (filter.isAllSpaces()) {
            return getPagesInSpacesByLabel(viewContext, container, filter, start);
        } else if (filter.getParentPage() != null)  {
            return getChildPagesByLabel(viewContext, container, filter, start);
        } else {
            return getPagesInSpacesByLabel(viewContext, container, filter, start);
        }
    }

    /**
     * With a key and a board page, found pages are wrapped as cards carrying their visibility,
     * merged into the stored Cards, and walked in the stored order. Invisible cards are skipped
     * before counting. Then the first start visible cards are skipped and at most count are added.
     * For example, with start 2, count 3 and visible cards A to F: A and B are skipped, C, D and E
     * are added, and F sets hasMoreEntities.
     */
    private ResolvedContainer getChildPagesByLabel(BoardViewContext boardViewContext, ResolvedContainer container, ResolvedFilter filter, int start) {
        List<RenderedCard> renderedCards = new ArrayList<>();
        int processedCards = 0;
        int ix = 0;
        int maximumCardsToDisplay = boardViewContext.getCount();
        ContainerSieve sieve = new ContainerSieve(boardViewContext, container.getLabels(), filter);
        List<Page> allPages = getFirstBatchOfChildPages(sieve);
        if (TextUtils.stringSet(container.getKey())) {
            if (boardViewContext.getPage() != null) {
                // Visibility is fixed when each page is wrapped, so cards coming back from the
                // stored list already carry it.
                List<ResolvedCard> allEntities = allPages.stream().map(page -> new RenderedCard(page, sieve.isVisible(page))).collect(Collectors.toList());
                Cards cards = cardManager.getCards(boardViewContext.getPage(), container.getKey());
                cards.synchronize(allEntities);
                // The loop runs over a new list built from getResolved.
                List<ResolvedCard> newCards = new ArrayList<>(cards.getResolved());
                for (ResolvedCard card : newCards) {
                    RenderedCard renderedCard = getRenderedCardFromResolvedCard(boardViewContext, card);
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("add card '%s' to container '%s' on page '%s'", renderedCard.getTitle(), container.getLabels(), boardViewContext.getPage().getTitle()));
                    }
                    if (!renderedCard.isVisible())
                        continue;
                    if (ix++ < start)
                        continue;
                    // This check comes before a card is added, so hasMoreEntities is set only when
                    // a visible card exists beyond the count.
                    if (processedCards >= boardViewContext.getCount()) {
                        container.setHasMoreEntities(true);
                        break;
                    }
                    renderedCard.setReadOnly(!sieve.isEditable(renderedCard.getContentEntityObject()));
                    renderedCards.add(renderedCard);
                    processedCards++;
                }
                // Cards are written back only when synchronizing or resolving changed them.
                if (cards.isDirty()) {
                    cardManager.saveCards(boardViewContext.getPage(), container.getKey(), cards);
                }
            } else {
                // With no board page there is no card store, so pages are taken in search order
                // until the count is reached.
                for (Page page : allPages) {
                    if (processedCards < maximumCardsToDisplay) {
                        RenderedCard entity = new RenderedCard(page);
                        entity.setReadOnly(!sieve.isEditable(entity.getContentEntityObject()));
                        renderedCards.add(entity);
                        processedCards++;
                    } else {
                        container.setHasMoreEntities(true);
                        break;
                    }

                }
            }
        } else {
            // A container without a key gets the descendant pages that carry none of the board's
            // labels.
            renderedCards = populateEmptyContainer(container, filter, start, sieve, boardViewContext, allPages);
        }
        container.setEntities(renderedCards);
        return container;
    }

    /**
     * Only called when the filter has a parent page, since parentFilter is dereferenced here. The
     * space and label clauses are added only when the combined label list is non-empty; otherwise
     * the query is just the ancestor clause, matching every descendant page.
     */
    private List<Page> getFirstBatchOfChildPages(ContainerSieve sieve) {
        Page filterParent = sieve.parentFilter;
        StringBuffer cqlQuery = new StringBuffer("type = page AND ancestor = " + filterParent.getIdAsString());
        cqlQuery.append(createQuery(sieve.allLabels, labels -> !labels.isEmpty(), () ->  " AND space.key = \"" + escapeCqlValue(sieve.spaceKey) + "\"" + generateLabelPredicate(sieve.allLabels)));
        return getPagesWithCql(cqlQuery.toString(), sieve.filter);
    }

    /**
     * Runs the query batch by batch until the search reports no more results or the gathered pages
     * reach CQL_MAX_RESULTS. A negative depth matches neither branch and gives an empty list.
     */
    private List<Page> getPagesWithCql(String cqlQuery, ResolvedFilter filter) {
        List<Page> pages = new ArrayList<>();
        int depth = filter.getDepth();
        try {
            // Depth zero, or no parent page, keeps every result, and the count of pages loaded so
            // far serves as the next search offset.
            if (depth ==0 || filter.getParentPage() == null) {
                PageResponse<Content> pageResponse;
                do
                {
                    // No expansions are requested because only content ids are needed to load the
                    // pages.
                    pageResponse = cqlSearchService.searchContent(cqlQuery, new SimplePageRequest(pages.size(), AdhocListsUtils.CQL_QUERY_PAGE_SIZE), new Expansion[0]);
                    List<Long> contentIds = new ArrayList<>();
                    for (Content content: pageResponse.getResults()) {
                        contentIds.add(Long.valueOf(content.getId().asLong()));
                    }
                    pages.addAll(pageManager.getPages(contentIds));
                } while (pageResponse != null && pageResponse.hasMore() && pages.size() < CQL_MAX_RESULTS);
            } else if (depth > 0) {
                PageResponse<Content> pageResponse;
                int offset = 0;
                do {
                    pageResponse = cqlSearchService.searchContent(cqlQuery, new SimplePageRequest(offset, AdhocListsUtils.CQL_QUERY_PAGE_SIZE), new Expansion[]{new Expansion("ancestors")});
                    // Depth is counted from the parent page. For example, a parent with 2
                    // ancestors and depth 1 gives 3: a direct child (3 ancestors) is kept and a
                    // grandchild (4) is dropped.
                    int effectiveDepth = filter.getParentPage() != null && filter.getParentPage().getAncestors() != null ? depth + filter.getParentPage().getAncestors().size() : depth;
                    List<Long> contentIds = new ArrayList<>();
                    for (Content content: pageResponse.getResults()) {
                        if (effectiveDepth >= content.getAncestors().size())
                        {
                            contentIds.add(Long.valueOf(content.getId().asLong()));
                        }
                    }
                    // The offset advances by the raw result count, not by pages kept, because
                    // dropped results would otherwise be fetched again.
                    offset += pageResponse.getResults().size();
                    pages.addAll(pageManager.getPages(contentIds));
                } while (pageResponse != null && pageResponse.hasMore() && pages.size() < CQL_MAX_RESULTS);
            }
        }
        catch (Exception e) {
            // On any failure the query and filter are logged and the pages gathered before the
            // failure are returned.
            log.error("There was an error executing CQL: " + cqlQuery + " with filter: " + filter, e);
        }
        return pages;
    }

    /**
     * Searches by the container's page labels within one space, or across all spaces. It then
     * orders, pages and saves cards the same way as the descendant path.
     */
    private ResolvedContainer getPagesInSpacesByLabel(BoardViewContext viewContext, ResolvedContainer container, ResolvedFilter filter, int start) {
        List<RenderedCard> renderedCards = new ArrayList<>();
        // In all-spaces mode the sieve gets a new ResolvedFilter instead of the request filter, so
        // the request filter's labels, parent and space key do not feed it.
        ContainerSieve sieve = new ContainerSieve(viewContext, new LabelContainer(container).getPageLabelList(), filter.isAllSpaces() ? new ResolvedFilter() : filter);
        // The filter's space key is used when set; otherwise the board's own space.
        String spaceKey = TextUtils.stringSet(filter.getSpaceKey()) ? filter.getSpaceKey() : viewContext.getSpaceKey();
        if (TextUtils.stringSet(container.getKey())) {
            String cqlQuery = "type = page " + generateLabelPredicate(sieve.allLabels);
            // The space clause is left off only in all-spaces mode.
            cqlQuery += createQuery(filter, f -> !f.isAllSpaces(), () -> " AND space.key = \"" + escapeCqlValue(spaceKey) + "\"");
            List<ResolvedCard> entities = getPagesWithCql(cqlQuery, filter).stream().map(page -> new RenderedCard(page, sieve.isVisible(page))).collect(Collectors.toList());
            List<ResolvedCard> sortedEntities = entities;
            Cards cards = null;
            // Without a board page the search order is used and nothing is saved.
            if (viewContext.getPage() != null) {
                cards = cardManager.getCards(viewContext.getPage(), container.getKey());
                cards.synchronize(entities);
                sortedEntities = cards.getResolved();
            }
            int ix = 0;
            int processedCards = 0;
            int maximumCardsToDisplay = viewContext.getCount();
            for (ResolvedCard resolvedCard: sortedEntities) {
                RenderedCard renderedCard = getRenderedCardFromResolvedCard(viewContext, resolvedCard);
                if (!renderedCard.isVisible()) continue;
                if (ix >= start)
                {
                    // The post-increment lets exactly count visible cards at or after start
                    // through. The next one sets hasMoreEntities and is not added.
                    if (processedCards++ >= maximumCardsToDisplay)
                    {
                        container.setHasMoreEntities(true);
                        break;
                    }
                    renderedCard.setReadOnly(!sieve.isEditable(renderedCard.getContentEntityObject()));
                    renderedCards.add(renderedCard);
                }
                ix++;
            }
            if (cards != null && cards.isDirty())
                cardManager.saveCards(viewContext.getPage(), container.getKey(), cards);
        } else {
            // An unkeyed container always searches one space, even in all-spaces mode.
            String cqlQuery = "type = page AND space.key = \"" + escapeCqlValue(spaceKey) + "\"";
            List<Page> spacePages = getPagesWithCql(cqlQuery, filter);
            renderedCards = populateEmptyContainer(container, filter, start, sieve, viewContext, spacePages);
        }
        container.setEntities(renderedCards);
        return container;
    }

    /**
     * Renders a stored card's wiki body, and its content when non-empty, in the context of the
     * given page, which must not be null.
     */
    public RenderedCard makeRenderedCard(AbstractPage page, ResolvedCard card) {
        RenderedCard renderedCard = new RenderedCard(card);
        renderedCard.setBodyHtml(wikiStyleRenderer.convertWikiToXHtml(page.toPageContext(), card.getBody()));
        if (card.getContent() != null && !card.getContent().isEmpty())
            renderedCard.setContentHtml(wikiStyleRenderer.convertWikiToXHtml(page.toPageContext(), card.getContent()));
        return renderedCard;
    }

    /**
     * Gathers pages that carry no label used anywhere on the board, match the filter's labels and
     * are viewable by the user, or pass for an admin. They are then ordered, paged and saved like
     * keyed containers.
     */
    private List<RenderedCard> populateEmptyContainer(ResolvedContainer container, ResolvedFilter filter, int start, ContainerSieve sieve, BoardViewContext viewContext, List<Page> spacePages) {
        ConfluenceUser user = sieve.user;
        boolean admin = sieve.isAdmin;
        List<Label> allBoardLabels = viewContext.getAllLabels();

        List<ResolvedCard> entities = Lists.newArrayList();
        for (Page page: spacePages) {
            boolean found = false;
            // A page with any board label is already shown by a labelled container, so it is left
            // out here.
            if (CollectionUtils.containsAny(page.getLabels(), allBoardLabels))
                found = true;
            if (!found && filter.containsLabels(page) && (admin || canView(user, page))) {
                RenderedCard renderedCard = new RenderedCard(page);
                // Cards that reach the display loop below have this flag set again from the sieve.
                renderedCard.setReadOnly(!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page));
                entities.add(renderedCard);
            }
        }

        Cards cards = null;
        List<ResolvedCard> sortedEntities;
        if (viewContext.getPage() != null) {
            cards = cardManager.getCards(viewContext.getPage(), container.getKey());
            cards.synchronize(entities);
            sortedEntities = cards.getResolved();
        } else {
            sortedEntities = entities;
        }
        List<RenderedCard> renderedCards = new ArrayList<>();
        int ix = 0;
        int read = 0;
        for (ResolvedCard card: sortedEntities) {
            RenderedCard renderedCard = getRenderedCardFromResolvedCard(viewContext, card);
            if (!renderedCard.isVisible()) continue;
            if (ix >= start) {
                if (read++ >= viewContext.getCount()) {
                    container.setHasMoreEntities(true);
                    break;
                }
                renderedCard.setReadOnly(!sieve.isEditable(renderedCard.getContentEntityObject()));
                renderedCards.add(renderedCard);
            }
            ix++;
        }

        if (cards != null && cards.isDirty()) {
            cardManager.saveCards(viewContext.getPage(), container.getKey(), cards);
        }
        return renderedCards;
    }

    /**
     * Cards built from search results are already RenderedCards. Only cards held in the stored
     * list need rendering, and they occur only when the board page is set, which makeRenderedCard
     * needs.
     */
    private RenderedCard getRenderedCardFromResolvedCard(BoardViewContext viewContext, ResolvedCard card) {
        if (card instanceof RenderedCard) {
            return (RenderedCard)card;
        }
        return makeRenderedCard(viewContext.getPage(), card);
    }

    /**
     * Per-request snapshot of who is viewing and what to match. It uses the outer resolver's
     * permission helpers for its checks.
     */
    class ContainerSieve {

        ResolvedFilter filter;

        List<Label> allLabels;

        ConfluenceUser user;

        boolean isAdmin;

        boolean readOnly;

        boolean noLabelsLeftToFilter;

        Page parentFilter;

        String spaceKey;

        BoardViewContext viewContext;

        ContainerSieve(BoardViewContext viewContext, List<Label> labels, ResolvedFilter filter) {
            this.filter = filter;
            this.viewContext = viewContext;
            // Container labels come first and filter labels are appended; duplicates are kept.
            allLabels = new ArrayList<>(labels);
            allLabels.addAll(filter.getLabelsList());
            noLabelsLeftToFilter = allLabels.isEmpty();
            user = AuthenticatedUserThreadLocal.get();
            isAdmin = isAdmin(user);
            readOnly = viewContext.isReadOnly();
            parentFilter = filter.getParentPage();
            spaceKey = filter.getSpaceKey();
            // The space key falls back from the filter, to the parent page's space, to the board's
            // space.
            if (!TextUtils.stringSet(spaceKey) && parentFilter != null)
                spaceKey = parentFilter.getSpaceKey();
            if (!TextUtils.stringSet(spaceKey))
                spaceKey = viewContext.getSpaceKey();
        }

        boolean isVisible(ContentEntityObject ceo) {
            // Admins see everything; otherwise Confluence VIEW permission decides.
            return isAdmin || canView(user, ceo);
        }

        boolean isEditable(ContentEntityObject ceo) {
            // Admins can always edit. Otherwise the board must not be read-only, and the user
            // needs EDIT on both the card's page and the board page. A card with no content object
            // passes that permission check.
            return isAdmin || (!readOnly && (
                    ceo == null ||
                    (permissionManager.hasPermission(user, Permission.EDIT, ceo) &&
                     permissionManager.hasPermission(user, Permission.EDIT, viewContext.getPage()))
            ));
        }

    }

    private <T> String createQuery(T testObject, Predicate<T> filter, Supplier<String> query) {
        // The supplier is called only when the test passes, so the clause, and any escaping in it,
        // is built only when needed.
        if (filter.test(testObject)) {
            return query.get();
        }
        return "";
    }

    private String generateLabelPredicate(List<Label> predicates) {
        // Each label adds its own AND clause, so a page must carry every label; an empty list adds
        // nothing.
        StringBuilder condition = new StringBuilder();
        for (Label predicate : predicates) {
            condition.append(" AND label = \"" + escapeCqlValue(predicate.toString()) + "\"");
        }
        return condition.toString();
    }

    // Escapes backslashes and double quotes for use inside a quoted CQL value
    private String escapeCqlValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
