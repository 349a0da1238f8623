/*
 * Stores document activity records and builds paged activity timelines for a query. Writes go
 * through save, which maps an Activity to one record plus detail records via the mapper and
 * persists them through the two accessors. Event-originated writes run in their own new
 * transaction, while upgrade-originated writes run in whatever context the caller holds. Reads
 * gather activities from the providers, point each at the page version it refers to, sort them by
 * the query order, and cut the list at the limit without splitting a shared timestamp. Deletes
 * remove detail rows first and then the activity rows, inside a read-write transaction.
 */
package com.brineren.confluence.documentActivity.service;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.ao.ActivityDeleteCriteria;
import com.brineren.confluence.documentActivity.ao.ActivityDetailsDeleteCriteria;
import com.brineren.confluence.documentActivity.ao.ActivitySearchCriteria;
import com.brineren.confluence.documentActivity.ao.ActivityUpdateCriteria;
import com.brineren.confluence.documentActivity.ao.accesor.ActivityDetailsRecordAccessor;
import com.brineren.confluence.documentActivity.ao.accesor.ActivityRecordAccessor;
import com.brineren.confluence.documentActivity.ao.entity.ActivityDetailsRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordOrigin;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.ao.mapper.ActivityRecordMapper;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityResult;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityResultMetadata;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.provider.ActivityProvider;
import com.brineren.confluence.documentActivity.service.provider.ComalaActivityProvider;
import com.brineren.confluence.documentActivity.service.provider.PageCommentsActivityProvider;
import com.brineren.confluence.documentActivity.service.provider.PageEditsActivityProvider;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;
import com.brineren.workflow.model.document.activity.SortingOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DocumentActivityServiceImpl implements DocumentActivityService {
    private static final Logger log = LoggerFactory.getLogger(DocumentActivityServiceImpl.class);
    private final ActivityRecordAccessor activityRecordAccessor;
    private final ActivityDetailsRecordAccessor activityDetailsRecordAccessor;
    private final ActivityRecordMapper activityRecordMapper;
    private final TransactionalHostContextAccessor transactionalHostContextAccessor;
    /**
     * Holds the page edits, page comments and workflow providers, which are consulted for internal
     * queries.
     */
    private final List<ActivityProvider> allActivityProviders;
    /**
     * The same workflow provider instance also sits in allActivityProviders; public queries use
     * only this one.
     */
    private final ActivityProvider workflowsProvider;
    private final DarkFeatureManager darkFeatureManager;
    private final PageManager pageManager;
    private final ActorUtils actorUtils;

    public DocumentActivityServiceImpl(ActivityRecordAccessor activityRecordAccessor,
                                       ActivityDetailsRecordAccessor activityDetailsRecordAccessor,
                                       @ComponentImport UserAccessor userAccessor,
                                       @ComponentImport TransactionalHostContextAccessor transactionalHostContextAccessor,
                                       @ComponentImport
                                       @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
                                       WorkflowUserAccessor workflowUserAccessor,
                                       @ComponentImport DarkFeatureManager darkFeatureManager,
                                       @ComponentImport PageManager pageManager) {
        this.activityRecordAccessor = activityRecordAccessor;
        this.activityDetailsRecordAccessor = activityDetailsRecordAccessor;
        this.transactionalHostContextAccessor = transactionalHostContextAccessor;
        this.darkFeatureManager = darkFeatureManager;
        this.pageManager = pageManager;
        // One ActorUtils instance is shared by the mapper and every provider.
        this.actorUtils = new ActorUtils(userAccessor, workflowUserAccessor);
        this.activityRecordMapper = new ActivityRecordMapper(actorUtils);
        this.workflowsProvider = new ComalaActivityProvider(activityRecordAccessor, this.actorUtils);

        // Arrays.asList gives a fixed-size list. Its order only sets the order in which providers
        // are asked, since the results are sorted afterwards.
        this.allActivityProviders = Arrays.asList(
                new PageEditsActivityProvider(contentEntityManager, this.actorUtils),
                new PageCommentsActivityProvider(contentEntityManager, this.actorUtils),
                workflowsProvider
        );
    }

    @Override
    public void create(final Activity activity, final ActivityRecordOrigin origin) {
        // Event writes get a REQUIRES_NEW read-write transaction, so they commit apart from any
        // surrounding transaction. Upgrade writes run in the caller's context. Any other origin,
        // including null, writes nothing because the enum equals checks both fail.
        if (ActivityRecordOrigin.ORIGIN_EVENT.equals(origin)) {
            transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRES_NEW,
                    TransactionalHostContextAccessor.Permission.READ_WRITE,
                    () -> {
                        save(activity, origin);
                        return null;
                    });
        } else if (ActivityRecordOrigin.ORIGIN_UPGRADE.equals(origin)) {
            save(activity, origin);
        }
    }

    @Override
    public void create(final Activity activity) {
        // Defaults to the event origin, so the save always runs in its own new transaction.
        create(activity, ActivityRecordOrigin.ORIGIN_EVENT);
    }

    @Override
    public DocumentActivityResult get(final InternalDocumentActivityQuery query) {
        return get(query, true);
    }

    /**
     * When isInternalQuery is true, every provider is used; otherwise only the workflow provider
     * is, so public results hold no page edits or comments.
     */
    private DocumentActivityResult get(final InternalDocumentActivityQuery query, final boolean isInternalQuery) {
        // Fails fast, before any provider or page lookup is touched.
        if (query == null || query.getFilters() == null) {
            throw new IllegalArgumentException("Invalid query data received. Empty query or empty filters received");
        }

        List<ActivityProvider> providers = isInternalQuery ? allActivityProviders : Collections.singletonList(workflowsProvider);
        final List<Activity> activities = new ArrayList<>();
        // The flag is read again for each provider. An Optional with no value counts as disabled,
        // so comment activities are skipped.
        for (ActivityProvider activityProvider : providers) {
            // Inline comments are only included when the dark feature is enabled
            if (!darkFeatureManager.isEnabledForAllUsers("brineren.workflows.show.page.inline-comments").orElse(false) && activityProvider instanceof PageCommentsActivityProvider) {
                continue;
            }
            activities.addAll(activityProvider.get(query));
        }
        // Retargeting runs before truncation, so every collected activity costs page lookups, not
        // only the ones returned. It mutates the activities in place.
        activities.forEach(this::replaceActivityTargetVersion);
        // Only asc sorts ascending; any other order, including null, sorts in reverse natural
        // order.
        Comparator<Activity> sortingComparator = SortingOrder.asc == query.getOrder() ? Comparator.naturalOrder() : Comparator.reverseOrder();
        activities.sort(sortingComparator);

        // subList is a view backed by activities, so activities must not be structurally changed
        // while the result is in use.
        List<Activity> truncatedActivities = activities.subList(0, getLimitCheckingUniqueLatestActivity(activities, query));

        boolean hasMoreResults = false;
        Long nextActivityTimestamp = null;

        // When items were cut, the first dropped activity's moment becomes the cursor for the next
        // page. For example, with 12 activities, a limit of 5 and no ties, 5 are returned and
        // nextActivityTimestamp is the moment at index 5.
        if (truncatedActivities.size() < activities.size()) {
            hasMoreResults = true;
            nextActivityTimestamp = activities.get(truncatedActivities.size()).getMoment();
        }

        return DocumentActivityResult.builder()
                .activities(truncatedActivities)
                .metadata(DocumentActivityResultMetadata.builder()
                        .hasMoreResults(hasMoreResults)
                        .resultSize(truncatedActivities.size())
                        .nextActivityTimestamp(nextActivityTimestamp)
                        .build())
                .build();
    }

    @Override
    public DocumentActivityResult getPublicActivity(final InternalDocumentActivityQuery query) {
        return get(query, false);
    }

    /**
     * Returns the number of activities to keep, extending the query limit so that
     * activities sharing the timestamp of the last included one are not split.
     */
    private int getLimitCheckingUniqueLatestActivity(final List<Activity> activities, final InternalDocumentActivityQuery query) {
        // A zero limit returns nothing. hasMoreResults is still true whenever any activity exists.
        if (query.getLimit() == 0) {
            return 0;
        }
        // Lists shorter than the limit are kept whole. A list exactly as long as the limit falls
        // through, and the loop stops at the limit.
        if (activities.size() < query.getLimit()) {
            return activities.size();
        }

        // The scan starts at the last item within the limit and walks past every following item
        // with the same moment. For example, with moments 50,40,30,30,30,20 and a limit of 3: the
        // marker starts at 2 (moment 30), passes 3 and 4, and stops at 5, so 5 items are kept and
        // the next timestamp is 20.
        int marker = query.getLimit() - 1;
        long limitTimestamp = activities.get(marker).getMoment();
        do {
            marker++;
        } while (activities.size() > marker && limitTimestamp == activities.get(marker).getMoment());
        return marker;
    }

    @Override
    public void deleteByContentId(final Long contentId) {
        // REQUIRES_NEW makes this delete commit on its own, separate from any caller transaction.
        transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRES_NEW,
                TransactionalHostContextAccessor.Permission.READ_WRITE,
                () -> {
                    ActivitySearchCriteria activitySearchCriteria = ActivitySearchCriteria.builder().contentId(contentId).build();
                    // For each record, its detail rows are deleted before the bulk delete of the
                    // activity rows for this content.
                    List<BaseActivityRecord> activityRecords = activityRecordAccessor.search(activitySearchCriteria);
                    for (BaseActivityRecord activityRecord : activityRecords) {
                        if (activityRecord.getActivityDetails() != null) {
                            List<ActivityDetailsRecordEntity> activityDetails = Arrays.asList(activityRecord.getActivityDetails());
                            if (!activityDetails.isEmpty()) {
                                ActivityDetailsDeleteCriteria activityDetailsDeleteCriteria = new ActivityDetailsDeleteCriteria();
                                // The activity id is taken from the first detail's parent, so one
                                // criteria removes all detail rows of that record. A record with
                                // an empty detail array is skipped.
                                activityDetailsDeleteCriteria.setActivityId(activityDetails.get(0).getActivity().getId());
                                activityDetailsRecordAccessor.delete(activityDetailsDeleteCriteria);
                            }
                        }
                    }
                    ActivityDeleteCriteria eventDeleteCriteria = new ActivityDeleteCriteria();
                    eventDeleteCriteria.setContentId(contentId);
                    activityRecordAccessor.delete(eventDeleteCriteria);
                    return null;
                });
    }

    @Override
    public void deleteBySpace(final Long spaceId) {
        // REQUIRED joins a running transaction if there is one, unlike deleteByContentId, so a
        // caller's rollback also undoes this delete.
        transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRED,
                TransactionalHostContextAccessor.Permission.READ_WRITE,
                () -> {
                    ActivitySearchCriteria activitySearchCriteria = ActivitySearchCriteria.builder().spaceId(spaceId).build();
                    List<BaseActivityRecord> activityRecords = activityRecordAccessor.search(activitySearchCriteria);
                    for (BaseActivityRecord activityRecord : activityRecords) {
                        if (activityRecord.getActivityDetails() != null) {
                            List<ActivityDetailsRecordEntity> activityDetails = Arrays.asList(activityRecord.getActivityDetails());
                            if (!activityDetails.isEmpty()) {
                                ActivityDetailsDeleteCriteria activityDetailsDeleteCriteria = new ActivityDetailsDeleteCriteria();
                                activityDetailsDeleteCriteria.setActivityId(activityDetails.get(0).getActivity().getId());
                                activityDetailsRecordAccessor.delete(activityDetailsDeleteCriteria);
                            }
                        }
                    }
                    ActivityDeleteCriteria eventDeleteCriteria = new ActivityDeleteCriteria();
                    eventDeleteCriteria.setSpaceId(spaceId);
                    activityRecordAccessor.delete(eventDeleteCriteria);
                    return null;
                });
    }

    @Override
    public List<BaseActivityRecord> getById(final AbstractPage page) {
        // The page must be non-null. This returns every record stored for its id, with no provider
        // merging, retargeting or sorting.
        ActivitySearchCriteria activitySearchCriteria = ActivitySearchCriteria.builder().contentId(page.getId()).build();
        return activityRecordAccessor.search(activitySearchCriteria);
    }

    @Override
    public void update(final Long contentId, final Long targetSpaceId) {
        // Moves all records of the content to the target space through the accessor. No
        // transaction wrapper is opened here.
        ActivityUpdateCriteria update = new ActivityUpdateCriteria(contentId, targetSpaceId);
        activityRecordAccessor.update(update);
    }

    /**
     * If the page exists and has a version matching the target version, the target id is swapped
     * for that version's id. Otherwise the activity is left unchanged.
     */
    private void replaceActivityTargetVersion(final Activity activity) {
        final AbstractPage content = pageManager.getAbstractPage(activity.getTarget().getTargetId());
        if (content != null) {
            final ContentEntityObject contentOtherVersion = pageManager.getOtherVersion(content, activity.getTarget().getTargetVersion());
            if (contentOtherVersion != null) {
                activity.getTarget().setTargetId(contentOtherVersion.getId());
            }
        }
    }

    /**
     * A mapping failure is logged, and the activity is dropped without any row being written.
     */
    private void save(final Activity activity, final ActivityRecordOrigin origin) {
        BaseActivityRecord activityRecord = null;
        try {
            activityRecord = activityRecordMapper.activityToRecord(activity, origin);
        } catch (IOException e) {
            log.error("Error mapping the activity.", e);
            return;
        }
        // The parent record is created first because its entity is needed to link the detail
        // records built next.
        ActivityRecordEntity activityRecordEntity = activityRecordAccessor.create(activityRecord);

        final List<BaseActivityDetailsRecord> activityDetailsRecords = activityRecordMapper.activityToDetailRecord(activity, activityRecordEntity);
        for (BaseActivityDetailsRecord activityDetailsRecord : activityDetailsRecords) {
            activityDetailsRecordAccessor.create(activityDetailsRecord);
        }
    }
}
