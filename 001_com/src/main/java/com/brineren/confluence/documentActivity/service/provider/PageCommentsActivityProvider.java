/*
 * Turns the comments on one Confluence page into COMMENT activities. get checks shouldApply and
 * loads the page from the query scope. It keeps the comments that pass the next-activity,
 * date-range and user filters, sorts them by creation date and caps their count. Each remaining
 * comment becomes an Activity whose target is the page.
 */
package com.brineren.confluence.documentActivity.service.provider;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.DateRangeFilter;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.NextActivityFilter;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.UserFilter;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.contract.CommentActivityFilter;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.workflow.model.document.activity.SortingOrder;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageCommentsActivityProvider extends AbstractPageActivityProvider<Comment> {

    private static final Logger log = LoggerFactory.getLogger(PageCommentsActivityProvider.class);
    /**
     * Filter chain applied by matchesFilters; a comment is kept only if every filter accepts it.
     */
    private List<CommentActivityFilter> commentActivityFilters;

    public PageCommentsActivityProvider(ContentEntityManager contentEntityManager, ActorUtils actorUtils) {
        super(contentEntityManager, actorUtils);
        super.excludingTypes = Arrays.stream(ActionType.Type.values()).filter(type -> !type.equals(ActionType.Type.COMMENT)).collect(Collectors.toList());
        super.activityType = ActionType.Type.COMMENT;
        // No subtypes, so a type filter for comments matches whatever subtypes it lists.
        super.activitySubtypes = Collections.emptyList();
        commentActivityFilters = Arrays.asList(new NextActivityFilter(), new DateRangeFilter(), new UserFilter());
    }

    @Override
    protected boolean matchesFilters(Comment comment, InternalDocumentActivityQuery query) {
        // allMatch stops at the first filter that rejects the comment.
        return commentActivityFilters.parallelStream().allMatch(filter -> filter.filter(comment, query));
    }

    @Override
    public List<Activity> get(InternalDocumentActivityQuery query) {
        if (log.isDebugEnabled()) {
            log.debug(MessageFormat.format("Getting confluence comment activities for this query filters: {0}", query));
        }
        if (!shouldApply(query)) {
            log.debug("Confluence comments provider skipped");
            return Collections.emptyList();
        }
        // Throws when the scope does not name exactly one existing page; see getContent.
        ContentEntityObject ceo = getContent(query);

        Comparator<Comment> sorter = Comparator.comparingLong(entry -> entry.getCreationDate().getTime()); // By creation date

        // Any order other than asc, a null order included, sorts the newest comments first.
        if (SortingOrder.asc != query.getOrder()){
            sorter = sorter.reversed();
        }
        // Sorting comes before the limit, so the kept comments are the earliest or the latest by
        // creation date. With a limit of 10, at most 15 are returned, because LIMIT_SAFEGUARD adds
        // 5.
        return ceo.getComments().parallelStream()
                .filter(comment -> matchesFilters(comment, query)).sequential()
                .sorted(sorter)
                .limit(query.getLimit() + ActivityProvider.LIMIT_SAFEGUARD)
                .map(comment -> buildPageCommentActivity(comment, ceo))
                .collect(Collectors.toList());
    }

    private Activity buildPageCommentActivity(Comment comment, ContentEntityObject ceo) {
        long moment = comment.getCreationDate().getTime();
        Actor actor = actorUtils.buildActor(comment.getCreator());
        ActionDetails actionDetails = new ActionDetails();
        // The detail holds the comment text without markup; see removeLineBreaks for how null and
        // newlines are handled.
        actionDetails.addDetail(ActionDetailType.PAGE_COMMENT, removeLineBreaks(comment.getBodyAsStringWithoutMarkup()));
        // Comment activities carry no subtype.
        Action action = new Action(new ActionType(ActionType.Type.COMMENT, null), actor, actionDetails);
        Long spaceId = ceo instanceof AbstractPage ? ((AbstractPage) ceo).getSpace().getId() : null;
        // The target is the page and its current version, not the comment itself. spaceId is set
        // only when the content is an AbstractPage and is null otherwise.
        return new Activity(GenericEventActivityMapper.buildTarget(ceo.getId(), ceo.getVersion(), spaceId, null),
                moment, action);
    }

    /**
     * Deletes each newline without inserting a space, so "a\nb" becomes "ab". Carriage returns
     * stay, and a null body gives an empty string.
     */
    private String removeLineBreaks(String comment) {
        String formattedComment = "";
        if (comment != null) {
            formattedComment = comment.replace("\n", "");
        }
        return formattedComment;
    }
}
