/*
 * Builds a page's workflow activity report by turning version edits, comments, read
 * acknowledgements, state changes, tasks, assignments, completions, due dates and approvals into
 * ActivityEntry objects and sorting them. optimize then folds runs of edits together, attaches a
 * matching assignment to its task, gives each entry a page state and regroups the entries by
 * state. createReportEntries packs neighbouring similar entries into ActivityReportEntry rows, can
 * reverse them, and marks where a day heading or a state name is printed. A separate migration
 * path builds entries from states and approvers only. The time of the last activity is also cached
 * as a text content property, which is set, read and cleared apart from report building.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.ipc.api.DefaultStateService;
import com.brineren.confluence.readack.activity.ReadAckActivityManager;
import com.brineren.confluence.readack.activity.ReadAckActivityModel;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.PageTasks;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflow.model.DueDateRecordAware;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;
import com.brineren.confluence.workflowreports.model.ActivityEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.model.DueDateRecordExpiredActivity;
import com.brineren.confluence.workflowreports.model.ModificationActivity;
import com.brineren.confluence.workflowreports.model.ReadAckActivity;
import com.brineren.workflow.StateService;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Holds only injected collaborators and no per-report state, so each report call works on lists it
 * builds itself; the time zone used for grouping and headings comes from the user bound to the
 * current thread.
 */
@Component
public class DefaultActivityManager implements ActivityManager
{
    private static final Logger log = LoggerFactory.getLogger( DefaultActivityManager.class );

    private final ApprovalAccessor approvalAccessor;
    private final StateService stateService;
    private final PageManager pageManager;
    private final UserAccessor userAccessor;
    private final WorkflowAccessor workflowAccessor;
    private final WorkflowUserAccessor workflowUserAccessor;
    private final ComalaPropertiesSetManager contentPropertyManager;
    private final ReadAckActivityManager readAckActivityManager;

    /**
     * The cached value under this key is the activity time in milliseconds since the epoch,
     * written as decimal text.
     */
    public static final String LAST_ACTIVITY_DATE_KEY = "com.brineren.workflow.lastactivitydate";

    public DefaultActivityManager( final ApprovalAccessor approvalAccessor
                                 , final StateService stateService
                                 , final @ComponentImport PageManager pageManager
                                 , final @ComponentImport UserAccessor userAccessor
                                 , final WorkflowAccessor workflowAccessor
                                 , final WorkflowUserAccessor workflowUserAccessor
                                 , final ComalaPropertiesSetManager contentPropertyManager
                                 , final ReadAckActivityManager readAckActivityManager
                                 )
    {
        this.approvalAccessor = approvalAccessor;
        this.stateService = stateService;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.workflowAccessor = workflowAccessor;
        this.workflowUserAccessor = workflowUserAccessor;
        this.contentPropertyManager = contentPropertyManager;
        this.readAckActivityManager = readAckActivityManager;
    }

    @Override
    public void setRecentActivityDateCache( final ContentEntityObject page, final Date date )
    {
        if ( log.isDebugEnabled() )
        {
            log.debug( "setting most recent activity on page: {}  to: {}", page, date );
        }

        // Stores the epoch milliseconds as text, so a Date of 1500 ms after the epoch is stored as
        // "1500"; a null date throws NullPointerException at getTime.
        this.contentPropertyManager.setStringProperty( page, LAST_ACTIVITY_DATE_KEY, "" + date.getTime() );
    }

    @Override
    public void clearRecentActivityDateCache( final ContentEntityObject page )
    {
        // After removal getCachedRecentActivityDate returns null until the date is set again.
        this.contentPropertyManager.removeProperty( page, LAST_ACTIVITY_DATE_KEY );
    }

    @Override
    public Date getCachedRecentActivityDate( final AbstractPage page )
    {
        final String lastActivityString = this.contentPropertyManager.getStringProperty( page, LAST_ACTIVITY_DATE_KEY );
        // A missing or blank property gives null, the same result as an unreadable value, so
        // callers cannot tell the two apart.
        if ( StringUtils.isNotBlank( lastActivityString ) )
        {
            try
            {
                // Text that is not a whole decimal number, such as "12a", is caught below and
                // treated as no cached date rather than raising an error.
                final long lastActivityTime = Long.parseLong( lastActivityString );
                return new Date( lastActivityTime );
            }
            catch ( final NumberFormatException e )
            {
                return null;
            }
        }
        return null;
    }

    @Override
    public List<ActivityReportEntry> getActivityReport( final AbstractPage page, final ActivityReportOptions options )
    {
        // The order matters: optimize depends on the sorted order from createActivityList, and
        // createReportEntries depends on the states that optimize fills in and on its grouping.
        List<ActivityEntry> activities = createActivityList( page, options );
        activities = optimize( activities );
        List<ActivityReportEntry> entries = createReportEntries( activities, options );

        // The cut happens after any descending reversal, so in descending mode the newest rows are
        // kept; with a limit of 3 and 5 rows, rows 0 to 2 remain as a subList view of the full
        // list.
        if ( entries.size() > options.getMaxEntries() )
        {
            entries = entries.subList( 0, options.getMaxEntries() );
        }

        return entries;
    }

    @Override
    public List<ActivityReportEntry> getActivityReportForMigration( final AbstractPage page, final ActivityReportOptions options )
    {
        // Unlike getActivityReport, this list holds only state and approver entries, with no
        // edits, comments, read acknowledgements or tasks.
        List<ActivityEntry> activities = createMigrationActivityList( page, options );

        // hack: clear intermediary states
        if ( options.isPublishView() )
        {
            // Walks backwards from the end and removes every entry until it meets a published
            // PageState, which is kept; for example [S1, A, S2 published, B, S3] becomes [S1, A,
            // S2], and with no published state the list ends up empty.
            final ListIterator<ActivityEntry> iterator = activities.listIterator( activities.size() );
            while ( iterator.hasPrevious() )
            {
                final ActivityEntry activity = iterator.previous();
                if ( activity.getActivity() instanceof PageState )
                {
                    final PageState pageState = (PageState) activity.getActivity();
                    if ( pageState.isPublished() )
                    {
                        break;
                    }
                }
                iterator.remove();
            }
        }

        // end hack

        activities = optimize( activities );
        List<ActivityReportEntry> entries = createReportEntries( activities, options );

        if ( entries.size() > options.getMaxEntries() )
        {
            entries = entries.subList( 0, options.getMaxEntries() );
        }

        return entries;
    }

    private List<ActivityReportEntry> createReportEntries( final List<ActivityEntry> activities, final ActivityReportOptions options )
    {
        // entry is the row being filled; an activity joins it only when it is similar to that
        // row's first activity under the user's time zone, so only neighbouring similar activities
        // merge.
        final List<ActivityReportEntry> entries = new ArrayList<ActivityReportEntry>( activities.size() );
        ActivityReportEntry entry = null;

        final TimeZone timeZone = getTimeZone();

        for ( final ActivityEntry activity : activities )
        {
            if ( entry != null && entry.getActivityEntries().get( 0 ).isSimilar( activity, timeZone ) )
            {
                entry.addActivityEntry( activity );
            }
            else
            {
                // A new row starts with the performer of its first activity, resolved to a user by
                // workflowUserAccessor.
                entry = new ActivityReportEntry( activity, this.workflowUserAccessor.getUser( activity.getActivity().getPerformer() ) );
                entries.add( entry );
            }
        }

        // Descending order reverses both the rows and the activities inside each row, so the
        // newest activity comes first at both levels.
        if ( options.isDescending() )
        {
            Collections.reverse( entries );

            for ( final ActivityReportEntry reportEntry : entries )
            {
                Collections.reverse( reportEntry.getActivityEntries() );
            }

            if ( !entries.isEmpty() )
            {
                // The header flag of the first row is recomputed by the loop below and comes out
                // true there anyway, since headingDate starts as null; the state flag stays true.
                entries.get( 0 ).setPrintHeader( true );
                entries.get( 0 ).setPrintState( true );
            }
        }

        // headingDate holds the start of day of the previous row, so a heading is printed only
        // when the day changes; rows at 09:00 and 17:00 on one day get a single heading on the
        // first.
        LocalDateTime headingDate = null;
        // Starting from "" makes the first row that has a state print it; the loop only ever sets
        // the state flag to true and never clears flags set earlier.
        String previousStateName = "";

        for ( final ActivityReportEntry reportEntry : entries )
        {
            reportEntry.setPrintHeader( headingDate == null || !getDateStartOfDay( reportEntry.getFrom() ).equals( headingDate ) );
            headingDate = getDateStartOfDay( reportEntry.getFrom() );
            if ( reportEntry.getPageState() != null && !reportEntry.getPageState().getState().equals( previousStateName ) )
            {
                reportEntry.setPrintState( true );
                previousStateName = reportEntry.getPageState().getState();
            }
        }

        return entries;
    }

    /**
     * Returns midnight of the given instant's day in the current user's time zone, or null for a
     * null date.
     */
    public LocalDateTime getDateStartOfDay( final Date date )
    {
        if ( date == null )
        {
            return null;
        }

        // The instant is first read in the server's default zone and then moved into the user's
        // zone; for example 23:30 UTC with a user at UTC+2 becomes 01:30 the next day, so the
        // result is midnight of that next day.
        LocalDateTime dateTime = LocalDateTime.ofInstant( date.toInstant(), ZoneId.systemDefault() );
        dateTime = dateTime.atZone( ZoneId.systemDefault() ).withZoneSameInstant( ZoneId.of( getTimeZone().getWrappedTimeZone().getID() ) ).toLocalDateTime();
        dateTime = dateTime.toLocalDate().atStartOfDay();

        return dateTime;
    }

    private TimeZone getTimeZone()
    {
        // The preferences are looked up again on every call, so building a report does one lookup
        // in createReportEntries and one for each row's date.
        final ConfluenceUserPreferences preferences = this.userAccessor.getConfluenceUserPreferences( AuthenticatedUserThreadLocal.get() );
        return preferences.getTimeZone();
    }

    /**
     * Changes the list passed in: merged entries are removed from it, and the grouping below reads
     * that changed list rather than result.
     */
    private List<ActivityEntry> optimize( final List<ActivityEntry> activities )
    {
        final List<ActivityEntry> result = new ArrayList<ActivityEntry>();
        PageState currentState = null;
        PageState firstState = null;

        final ListIterator<ActivityEntry> activityEntryIterator = activities.listIterator();
        while ( activityEntryIterator.hasNext() )
        {
            final ActivityEntry activityEntry = activityEntryIterator.next();

            if ( activityEntry.getActivity() instanceof PageState )
            {
                // currentState tracks the newest state seen so far in sorted order; entries before
                // the first state keep a null state here.
                currentState = (PageState) activityEntry.getActivity();
                if ( firstState == null )
                {
                    firstState = currentState;
                }
            }

            if ( activityEntry.getPageState() == null )
            {
                activityEntry.setPageState( currentState );
            }

            if ( activityEntry.getActivity() instanceof ModificationActivity )
            {
                final ModificationActivity modificationActivity = (ModificationActivity) activityEntry.getActivity();

                // Creation is not handled by the else branch either, so the next modification
                // starts its own run.
                if ( modificationActivity.isCreation() )
                {
                    // page creation is not merged with following modifications
                    continue;
                }

                // Absorbs every directly following modification into this entry; for example [M1,
                // M2, M3, C] leaves [M1, C] with M1 holding M2 and M3.
                while ( activityEntryIterator.hasNext() )
                {
                    final ActivityEntry nextActivityEntry = activityEntryIterator.next();

                    if ( !( nextActivityEntry.getActivity() instanceof ModificationActivity ) )
                    {
                        // Calling previous right after next steps back over the same element, so
                        // the outer loop's next call returns this non-modification entry and
                        // handles it normally.
                        activityEntryIterator.previous();
                        break;
                    }

                    activityEntry.addActivity( nextActivityEntry.getActivity() );
                    // remove deletes the entry just returned by next, so the absorbed modification
                    // is not visited again and is not grouped below.
                    activityEntryIterator.remove();
                }
            }
            else if ( activityEntry.getActivity() instanceof PageTask && activityEntryIterator.hasNext() )
            {
                final PageTask task = (PageTask) activityEntry.getActivity();
                final ActivityEntry nextActivity = activityEntryIterator.next();
                // The following entry is folded into the task only if it is an assignment of that
                // same task made by the same non-null performer.
                if ( nextActivity.getActivity() instanceof Assignment &&
                     task.equals( nextActivity.getPageTask() ) &&
                     task.getPerformer() != null &&
                     task.getPerformer().equals( nextActivity.getActivity().getPerformer() ) )
                {
                    activityEntry.addActivity( nextActivity.getActivity() );
                    activityEntryIterator.remove();
                }
                else
                {
                    // Steps back so the peeked entry is handled by the outer loop in its turn.
                    activityEntryIterator.previous();
                }
            }
        }

        // This runs after the loop, so read acknowledgements that came before any state join the
        // first state instead of the stateless group; if no state was seen, firstState is null and
        // they stay stateless.
        setStateForReadConfirmationEntries( activities, firstState );

        // group by state
        final LinkedHashMap<Optional<Integer>, List<ActivityEntry>> groupByState = activities.stream()
                .collect( Collectors.groupingBy( act -> Optional.ofNullable( act.getPageState() == null ? null : act.getPageState().getId() )
                        , LinkedHashMap::new
                        , Collectors.toList() ) );

        // Stateless entries go first in the result, ahead of every state group.
        final List<ActivityEntry> nullableState = groupByState.get( Optional.empty() );
        if ( nullableState != null && !nullableState.isEmpty() )
        {
            result.addAll( nullableState );
        }

        // The state groups follow in the order in which each state first appeared in the sorted
        // list.
        result.addAll( groupByState.entrySet().stream()
                .filter( group -> !Optional.empty().equals( group.getKey() ) )
                .flatMap( elem -> elem.getValue().stream() ) // flat map to get all elements to toList()
                .collect( Collectors.toList() ) );

        return result;
    }

    private List<ActivityEntry> createMigrationActivityList( final AbstractPage page, final ActivityReportOptions options )
    {
        // getPublishedState returns an untyped state that is cast to PageState here; the cast
        // below also needs stateService to be a DefaultStateService, or it throws
        // ClassCastException.
        final PageState publishedState = (PageState) this.stateService.getPublishedState( page );
        final PageWorkflows pageWorkflows = this.workflowAccessor.getPageWorkflows( page );

        final List<ActivityEntry> activities = new ArrayList<ActivityEntry>();

        final List<PageState> states = ( (DefaultStateService) this.stateService ).getStates( page );
        final ApprovalCheck[] approvalChecks = this.approvalAccessor.getApprovalChecks( page );

        if ( options.isViewStates() || options.isViewTasks() )
        {
            // States are hidden when the report option is off or the workflow hides them; approver
            // entries for each state are still added either way.
            boolean hideStates = !options.isViewStates();
            if ( pageWorkflows != null )
            {
                hideStates = pageWorkflows.isHidStates() || hideStates;
            }

            for ( int i = 0; i < states.size(); i++ )
            {
                final PageState state = states.get( i );
                if ( !hideStates )
                {

                    if ( pageWorkflows != null )
                    {
                        pageWorkflows.setStateModel( state );
                    }

                    // Marks the state that matches the published state's id, so its entry shows as
                    // published and the publish-view trimming in getActivityReportForMigration
                    // stops there.
                    if ( publishedState != null && publishedState.getId() == state.getId() )
                    {
                        state.setPublished( true );
                    }

                    // A state is left out when the next record is the same state carrying a change
                    // reason, so for [Review, Review with a reason] only the second is listed.
                    if ( !nextStateHasChangeReason( i, states ) )
                    {
                        activities.add( ActivityEntry.create( state ) );
                    }

                }

                // The ids already handled for this state, so an approval check returned twice adds
                // its approvers only once.
                final Set<Integer> approvalCheckIds = new HashSet<Integer>();
                final List<ApprovalCheck> approvalChecksForState = this.approvalAccessor.getAllApprovalChecksForState( approvalChecks, state );

                for ( final ApprovalCheck approvalCheck : approvalChecksForState )
                {
                    if ( approvalCheckIds.contains( approvalCheck.getId() ) )
                    {
                        continue; // skip duplicate approval check entries
                    }

                    approvalCheckIds.add( approvalCheck.getId() );

                    for ( final Approver approver : approvalCheck.getApprovers() )
                    {
                        activities.add( ActivityEntry.create( approver, state, approvalCheck ) );
                    }
                }

            }
        }

        // A page with no states still lists every approver of every approval check, with a null
        // state; optimize then puts these entries in the stateless group at the front.
        if (states.size() == 0) {
            // show non state approval
            for ( final ApprovalCheck approvalCheck : approvalChecks )
            {
                for ( final Approver approver : approvalCheck.getApprovers() )
                {
                    activities.add( ActivityEntry.create( approver, null, approvalCheck ) );
                }
            }
        }

        // Sorts by ActivityEntry's natural order, which the publish-view trimming and optimize
        // rely on.
        Collections.sort( activities );

        return activities;
    }

    /**
     * The add methods may append in any order, because the list is sorted once at the end.
     */
    private List<ActivityEntry> createActivityList( final AbstractPage page, final ActivityReportOptions options )
    {
        final List<ActivityEntry> activities = new ArrayList<>();

        final List<PageState> states = getStatesForReport( page, options );
        final Map<Integer, List<ApprovalCheck>> stateApprovalChecks =
                getStatesApprovalChecksForReport( page, states );

        addVersionHistoryActivities( page, options, activities );
        addCommentsActivities( page, options, activities );
        addReadAckActivities( page, options, activities );
        addStateRelatedActivities( page, options, states, stateApprovalChecks, activities );
        addNonStateApprovalsActivities( page, activities, states );

        Collections.sort( activities );
        return activities;
    }

    /**
     * In publish view the states are reversed in place to newest first and the newest ones are
     * removed until the published state; [Draft, Review, Approved published, Draft2] becomes
     * [Approved, Review, Draft], and with no published state the list ends up empty.
     */
    private List<PageState> getStatesForReport( final AbstractPage page, final ActivityReportOptions options )
    {
        final PageState publishedState = (PageState) this.stateService.getPublishedState( page );
        final List<PageState> states = (List<PageState>) this.stateService.getStates( page );
        if ( options.isPublishView() )
        {
            // remove states after publish
            if ( states == null )
            {
                return null;
            }
            Collections.reverse( states );

            final Iterator<PageState> iterator = states.listIterator();
            while ( iterator.hasNext() )
            {
                final PageState state = iterator.next();
                if ( publishedState != null && publishedState.getId() == state.getId() )
                {
                    return states;
                }
                iterator.remove();
            }
        }
        return states;
    }

    private Map<Integer, List<ApprovalCheck>> getStatesApprovalChecksForReport( final AbstractPage page,
                                                                                        final List<PageState> states )
    {
        // The state ids are boxed into a list so that each approval check's state id can be
        // matched with contains.
        final List<Integer> statesIds = states.stream().mapToInt( PageState::getId )
                .mapToObj( Integer::valueOf )
                .collect( Collectors.toList() );

        if ( statesIds.isEmpty() )
        {
            // With no states nothing can match, so the approval checks are not loaded;
            // addNonStateApprovalsActivities handles that case instead.
            return Collections.emptyMap();
        }

        // Keeps only checks whose state is in the report, so checks of states removed by the
        // publish view are left out; states without checks get no key.
        final Map<Integer, List<ApprovalCheck>> stateApprovals = Arrays
                .stream( this.approvalAccessor.getApprovalChecks( page ) )
                .filter( approvalCheck -> statesIds.contains( approvalCheck.getStateId() ) )
                .collect( Collectors.groupingBy( ApprovalCheck::getStateId ) );

        return stateApprovals;
    }

    private void addVersionHistoryActivities( final AbstractPage page, final ActivityReportOptions options, final List<ActivityEntry> activities )
    {
        if ( options.isViewEdits() )
        {
            final List<VersionHistorySummary> history = this.pageManager.getVersionHistorySummaries( page );

            for ( final VersionHistorySummary historySummary : history )
            {
                // The contributor set is copied into a list because the entry is created with a
                // list.
                final List<ConfluenceUser> pageContributors = new ArrayList<ConfluenceUser>(
                    historySummary.getContributorSet() );
                activities.add( ActivityEntry.create( historySummary, pageContributors ) );
            }
        }
    }

    private void addCommentsActivities( final AbstractPage page, final ActivityReportOptions options, final List<ActivityEntry> activities )
    {
        if ( options.isViewComments() )
        {
            // One entry is created per comment returned by the page.
            final List<Comment> comments = page.getComments();

            for ( final Comment comment : comments )
            {
                activities.add( ActivityEntry.create( comment ) );
            }
        }
    }

    private void addReadAckActivities( final AbstractPage page, final ActivityReportOptions options, final List<ActivityEntry> activities )
    {
        // Read acknowledgements are tied to the states or tasks options, not to a separate option.
        if ( options.isViewStates() || options.isViewTasks() )
        {
            final List<ReadAckActivityModel> readAckActivities = readAckActivityManager.getReadAckActivities( page );

            for ( final ReadAckActivityModel act : readAckActivities )
            {
                // The add-on user's name becomes the performer; these entries have no state yet
                // and receive one in optimize.
                activities.add( ActivityEntry.create( act, workflowUserAccessor.getAddonUser().getName() ) ); // set add on user as performer
            }
        }
    }

    private void addStateRelatedActivities( final AbstractPage page,
                                            final ActivityReportOptions options,
                                            final List<PageState> states,
                                            final Map<Integer, List<ApprovalCheck>> stateApprovalChecks,
                                            final List<ActivityEntry> activities )
    {
        final PageWorkflows pageWorkflows = this.workflowAccessor.getPageWorkflows( page );
        final PageState publishedState = (PageState) this.stateService.getPublishedState( page );

        if ( options.isViewStates() || options.isViewTasks() )
        {
            // Tasks and approvals are still added below when states are hidden; only state, state
            // due-date and published-mark handling is skipped.
            final boolean hideStates = !options.isViewStates() ||   //hide states option on report action is unticked
                    ( pageWorkflows != null && pageWorkflows.isHidStates() ); // hide states option in workflow is turned on

            int lastStateId = -1;
            if ( !states.isEmpty() )
            {
                // In publish view the list is newest first, so for [Approved, Review, Draft] the
                // Approved state is current; -1 is only kept when the list is empty and the loop
                // does not run.
                lastStateId = states.get( options.isPublishView() ? 0 : states.size() - 1 ).getId();
            }

            for ( int i = 0; i < states.size(); i++ )
            {
                final PageState state = states.get( i );
                if ( !hideStates )
                {
                    if ( pageWorkflows != null )
                    {
                        pageWorkflows.setStateModel( state );
                    }

                    if ( publishedState != null && publishedState.getId() == state.getId() )
                    {
                        state.setPublished( true );
                    }

                    if ( !nextStateHasChangeReason( i, states ) )
                    {
                        activities.add( ActivityEntry.create( state ) );
                    }

                    // State due dates are listed only while states are shown.
                    addStateDueDateActivities( state, activities );
                }

                // Only the newest state in the list counts as current. With states in oldest-first
                // order, that is the last one; the publish view lists them newest-first.
                final boolean currentState = state.getId() == lastStateId;

                final Set<Integer> approvalCheckIds = new HashSet<Integer>();

                if ( options.isViewTasks() )
                {
                    final PageTasks pageTasks = state.getPageTasks();

                    // Deleted tasks are appended so that their creation, assignments, completions
                    // and due dates are listed like those of live tasks.
                    List<PageTask> allPageTasks = pageTasks.get();

                    // pageTasks.get() does not include tasks that has been deleted (Removed)
                    allPageTasks.addAll( pageTasks.getDeletedTasks() );

                    for ( final PageTask pageTask : allPageTasks )
                    {
                        activities.add( ActivityEntry.create( pageTask, state, currentState ) );
                        for ( final Assignment assignment : pageTask.getAssignments() )
                        {
                            activities.add( ActivityEntry.create( assignment, state, pageTask ) );
                        }
                        for ( final TaskCompletion completion : pageTask.getCompletions() )
                        {
                            // A completion tied to an approval check records the check id, so the
                            // approval loop below skips that check for this state; a completion
                            // with check id 7 stops check 7's assignments and approvers from being
                            // listed. An id of 0 or less means no check.
                            if ( completion.getApprovalCheckId() > 0 )
                            {
                                approvalCheckIds.add( completion.getApprovalCheckId() );
                            }
                            activities.add( ActivityEntry.create( completion, state, pageTask ) );
                        }
                        // Tasks carry their own due dates; the approval check is passed as null
                        // because these dates belong to the task.
                        addDueDateActivities( pageTask, activities, state, pageTask, null );
                    }
                    /* add the deletion of each deleted task */
                    for ( final PageTask pageTask : pageTasks.getDeletedTasks() )
                    {
                        activities.add( ActivityEntry.create( pageTask.getDeletion(), state, pageTask ) );
                    }
                }

                // getOrDefault gives an empty list for states that have no approval checks, so no
                // null check is needed.
                for ( final ApprovalCheck approvalCheck : stateApprovalChecks.getOrDefault( state.getId(), Collections.emptyList() ) )
                {
                    if ( approvalCheckIds.contains( approvalCheck.getId() ) )
                    {
                        continue; // skip duplicate approval check entries
                    }

                    approvalCheckIds.add( approvalCheck.getId() );

                    // Both the assignment history and the approvers of a check are listed under
                    // this state, tied to the check.
                    final List<? extends Assignment> approvalAssignments = approvalCheck.getAssignmentHistory();

                    for ( final Assignment assignment : approvalAssignments )
                    {
                        activities.add( ActivityEntry.create( assignment, state, approvalCheck ) );
                    }

                    for ( final Approver approver : approvalCheck.getApprovers() )
                    {

                        activities.add( ActivityEntry.create( approver, state, approvalCheck ) );

                    }
                }
            }
        }
    }

    private void addNonStateApprovalsActivities( final AbstractPage page,
                                                 final List<ActivityEntry> activities,
                                                 final List<PageState> states )
    {
        // Only pages without states get this fallback; in publish view that also happens when
        // there is no published state, since getStatesForReport then removes every state.
        if ( states.isEmpty() )
        {
            for ( final ApprovalCheck approvalCheck : this.approvalAccessor.getApprovalChecks( page ) )
            {
                for ( final Approver approver : approvalCheck.getApprovers() )
                {
                    activities.add( ActivityEntry.create( approver, null, approvalCheck ) );
                }
            }
        }
    }

    /**
     * Returns false for the last state; otherwise true when the next state has a non-null change
     * reason and equals this one apart from that reason.
     */
    private boolean nextStateHasChangeReason( final int index, final List<PageState> states )
    {
        if ( index == states.size() - 1 )
        {
            return false;
        }

        final PageState state = states.get( index );
        final PageState next = states.get( index + 1 );

        return next.getStateChangeReason() != null && state.equalsIgnoreChangeReason( next );
    }

    private void addStateDueDateActivities( final PageState state, final List<ActivityEntry> activities )
    {
        // Each record in the state's due-date history is listed, followed by an expiry activity
        // attributed to the add-on user when that record's expiry was triggered.
        for ( final DueDateRecord dueDateHistory : state.getDueDateHistory() )
        {
            activities.add( ActivityEntry.create( dueDateHistory, state ) );

            if ( dueDateHistory.isExpiryTriggered() )
            {
                activities.add( ActivityEntry.create( new DueDateRecordExpiredActivity( dueDateHistory, workflowUserAccessor.getAddonUser().getName() ), state ) );
            }
        }
    }

    /**
     * Lists the current due date, if there is one, and then every history record; each of them
     * that has a triggered expiry also adds an expiry entry performed by the add-on user.
     */
    private void addDueDateActivities( final DueDateRecordAware activity, final List<ActivityEntry> activities, final PageState state, final PageTask pageTask, final ApprovalCheck approvalCheck )
    {
        if ( activity.getCurrentDueDate() != null )
        {
            activities.add( ActivityEntry.create( activity.getCurrentDueDate(), state, pageTask, approvalCheck ) );
            if ( activity.getCurrentDueDate().isExpiryTriggered() )
            {
                activities.add( ActivityEntry.create( new DueDateRecordExpiredActivity( activity.getCurrentDueDate(), workflowUserAccessor.getAddonUser().getName() ), state, pageTask, approvalCheck ) );
            }
        }

        for ( final DueDateRecord dueDateHistory : activity.getDueDateHistory() )
        {
            activities.add( ActivityEntry.create( dueDateHistory, state, pageTask, approvalCheck ) );
            if ( dueDateHistory.isExpiryTriggered() )
            {
                activities.add( ActivityEntry.create( new DueDateRecordExpiredActivity( dueDateHistory, workflowUserAccessor.getAddonUser().getName() ), state, pageTask, approvalCheck ) );
            }
        }
    }

    /**
     * Only read-acknowledgement entries that still have no state are changed; entries that already
     * have a state keep it.
     */
    private void setStateForReadConfirmationEntries( final List<ActivityEntry> activityEntries, final PageState firstState )
    {
        activityEntries.stream()
                .filter( act -> act.getActivity() instanceof ReadAckActivity )
                .forEach( act -> {
                    if( act.getPageState() == null){ // read confirmations without a state fall back to the first state
                        act.setPageState( firstState );
                    }
                } );
    }
}
