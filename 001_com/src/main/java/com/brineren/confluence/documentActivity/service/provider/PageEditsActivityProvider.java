/*
 * Turns the version history of one Confluence page into PAGE activities, marking version 1 as
 * created and later versions as updated. get checks shouldApply, loads the page from the query
 * scope and asks ContentEntityManager for its version summaries. It keeps those that pass the
 * next-activity, date-range, page-type and user filters, sorts them by last modification date and
 * caps their count. Each kept summary is mapped with its contributors as actors and its version
 * comment as a detail.
 */
package com.brineren.confluence.documentActivity.service.provider;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.domain.entities.Target;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.DateRangeFilter;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.NextActivityFilter;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.PageTypeFilter;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.UserFilter;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.contract.PageEditActivityFilter;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.workflow.model.document.activity.SortingOrder;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageEditsActivityProvider extends AbstractPageActivityProvider<VersionHistorySummary> {

    private static final Logger log = LoggerFactory.getLogger(PageEditsActivityProvider.class);
    /**
     * Filter chain for matchesFilters; a version is kept only if all four filters accept it.
     */
    private final List<PageEditActivityFilter> pageEditActivityFilters;

    public PageEditsActivityProvider(ContentEntityManager contentEntityManager, ActorUtils actorUtils) {
        super(contentEntityManager, actorUtils);
        super.excludingTypes = Arrays.stream(ActionType.Type.values()).filter(type -> !type.equals(ActionType.Type.PAGE)).collect(Collectors.toList());
        super.activityType = ActionType.Type.PAGE;
        // Only these two subtypes are emitted, so a type filter for pages whose subtypes name
        // neither of them makes shouldApply decline.
        super.activitySubtypes = Arrays.asList(ActionType.Subtype.PAGE_CREATED, ActionType.Subtype.PAGE_UPDATED);
        pageEditActivityFilters = Arrays.asList(new NextActivityFilter(), new DateRangeFilter(),
                                                new PageTypeFilter(), new UserFilter());
    }

    @Override
    protected boolean matchesFilters(VersionHistorySummary version, InternalDocumentActivityQuery query) {
        // allMatch stops at the first filter that rejects the version.
        return pageEditActivityFilters.parallelStream().allMatch(filter -> filter.filter(version, query));
    }

    @Override
    public List<Activity> get(InternalDocumentActivityQuery query) {
        if (log.isDebugEnabled()) {
            log.debug(MessageFormat.format("Getting confluence page versions activities for this query filters: {0}", query));
        }
        if (!shouldApply(query)) {
            log.debug("Confluence page versions provider skipped");
            return Collections.emptyList();
        }
        // Throws when the scope does not name exactly one existing page; see getContent.
        ContentEntityObject ceo = getContent(query);

        Comparator<VersionHistorySummary> sorter = Comparator.comparingLong(entry -> entry.getLastModificationDate().getTime()); // By last modification date

        // Any order other than asc, null included, puts the most recently modified versions first.
        if (SortingOrder.asc != query.getOrder()){
            sorter = sorter.reversed();
        }

        // Sorting comes before the limit, so with a limit of 10 and descending order, up to the 15
        // newest versions are kept (the limit plus a LIMIT_SAFEGUARD of 5).
        return contentEntityManager.getVersionHistorySummaries(ceo)
                .parallelStream()
                .filter(version -> matchesFilters(version, query)).sequential()
                .sorted(sorter)
                .limit(query.getLimit() + ActivityProvider.LIMIT_SAFEGUARD)
                .map(edit -> buildPageCreationUpdateActivity(edit, ceo))
                .collect(Collectors.toList());
    }

    private Activity buildPageCreationUpdateActivity(VersionHistorySummary historySummary, ContentEntityObject ceo) {
        long moment = historySummary.getLastModificationDate().getTime();
        Set<ConfluenceUser> contributors = historySummary.getContributorSet();
        ActionDetails details = new ActionDetails();
        // A null or empty version comment adds no detail.
        if (historySummary.getVersionComment() != null && !historySummary.getVersionComment().isEmpty()) {
            details.addDetail(ActionDetailType.PAGE_VERSION_COMMENT, historySummary.getVersionComment());
        }
        // Example: version 1 maps to PAGE_CREATED, and versions 2 and later map to PAGE_UPDATED.
        ActionType.Subtype subtype = historySummary.getVersion() == 1 ? ActionType.Subtype.PAGE_CREATED : ActionType.Subtype.PAGE_UPDATED;
        Action action = new Action(new ActionType(ActionType.Type.PAGE, subtype), getActors(contributors), details);
        Long spaceId = ceo instanceof AbstractPage ? ((AbstractPage) ceo).getSpace().getId() : null;
        // Unlike comment activities, the target is the version summary's own id and version
        // number. spaceId stays null unless the content is an AbstractPage.
        Target target = GenericEventActivityMapper.buildTarget(historySummary.getId(), historySummary.getVersion(), spaceId, null);

        return new Activity(target, moment, action);
    }

    /**
     * An empty contributor set yields one anonymous actor, so each activity has at least one
     * actor; otherwise there is one actor per contributor.
     */
    private List<Actor> getActors(Set<ConfluenceUser> contributors) {
        return contributors.isEmpty() ? Collections.singletonList(actorUtils.buildAnonymousActor()) :
                contributors.stream().map(actorUtils::buildActor).collect(Collectors.toList());
    }
}
