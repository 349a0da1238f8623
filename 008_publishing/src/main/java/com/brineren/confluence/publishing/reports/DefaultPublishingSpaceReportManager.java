/*
 * Builds publishing reports that show which pages and blog posts of a draft space differ from the
 * public space configured for it. Both reports first look up the public space key from
 * configuration and check publishing or copy permissions between the two spaces. The draft report
 * works through a CQL search in fixed-size batches. It runs each candidate through the page
 * publisher's change-set creation and turns each non-empty change set into a report entry with
 * change types, dates, users and attachment changes. The public report asks the space publisher
 * for destination pages that would be deleted or are out of sync, then labels each one by a single
 * option. The space publisher is fetched from the Spring context in afterPropertiesSet, so it
 * stays null until setApplicationContext and then afterPropertiesSet have run.
 */
package com.brineren.confluence.publishing.reports;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.user.User;
import com.brineren.confluence.publishing.DefaultPublishingConfigurationManager;
import com.brineren.confluence.publishing.DefaultPublishingManager;
import com.brineren.confluence.publishing.DefaultSpacePublisher;
import com.brineren.confluence.publishing.PagePublisher;
import com.brineren.confluence.publishing.PublishingUserException;
import com.brineren.confluence.publishing.SpacePublisher;
import com.brineren.confluence.publishing.model.AbstractPageChange;
import com.brineren.confluence.publishing.model.AttachmentEntityChange;
import com.brineren.confluence.publishing.model.EntityChange;
import com.brineren.confluence.publishing.model.EntityChangeSet;
import com.brineren.confluence.publishing.model.PageChangeSet;
import com.brineren.confluence.publishing.model.PublishingOption;
import com.brineren.confluence.publishing.reports.model.AbstractPublishingReportChange;
import com.brineren.confluence.publishing.reports.model.OutOfSyncAbstractPage;
import com.brineren.confluence.publishing.reports.model.OutOfSyncPagesBatchResponse;
import com.brineren.confluence.publishing.reports.model.PublishingReportAttachmentChange;
import com.brineren.confluence.publishing.reports.model.PublishingReportAttachmentChangeTypesEnum;
import com.brineren.confluence.publishing.reports.model.PublishingReportChangeTypesEnum;
import com.brineren.confluence.publishing.reports.model.PublishingReportPageChange;
import com.brineren.confluence.publishing.utils.DateUtils;
import com.brineren.confluence.publishing.utils.ValueException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring bean that takes its collaborators through the constructor. It also implements
 * ApplicationContextAware and InitializingBean so it can look up the space publisher after the
 * context is set.
 */
public class DefaultPublishingSpaceReportManager implements PublishingSpaceReportManager, InitializingBean, ApplicationContextAware
{
    private final DefaultPublishingConfigurationManager publishingConfigurationManager;

    private final SpaceManager spaceManager;

    private final PageManager pageManager;

    private final CQLSearchService cqlSearchService;

    private final PagePublisher pagePublisher;

    private final WikiStyleRenderer wikiStyleRenderer;

    private final UserAccessor userAccessor;

    private final BootstrapManager bootstrapManager;

    private final DefaultPublishingManager publishingManager;

    /**
     * Not final, because it is assigned in afterPropertiesSet rather than in the constructor;
     * every report method that uses it depends on that callback having run.
     */
    private DefaultSpacePublisher spacePublisher;

    /**
     * Number of search results fetched per draft report call, independent of the caller's limit;
     * the limit only caps how many change sets are kept from those results.
     */
    public static final int REPORT_BATCH_SIZE = 200;

    /**
     * Set by setApplicationContext and read only in afterPropertiesSet to fetch the space
     * publisher bean.
     */
    private ApplicationContext context;

    public DefaultPublishingSpaceReportManager( final DefaultPublishingConfigurationManager publishingConfigurationManager,
                                                final SpaceManager spaceManager,
                                                final PageManager pageManager,
                                                final CQLSearchService cqlSearchService,
                                                final PagePublisher pagePublisher,
                                                final WikiStyleRenderer wikiStyleRenderer,
                                                final UserAccessor userAccessor,
                                                final BootstrapManager bootstrapManager,
                                                final DefaultPublishingManager publishingManager )
    {
        this.publishingConfigurationManager = publishingConfigurationManager;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.cqlSearchService = cqlSearchService;
        this.pagePublisher = pagePublisher;
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.userAccessor = userAccessor;
        this.bootstrapManager = bootstrapManager;
        this.publishingManager = publishingManager;
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // Looks up the bean named spacePublisher as a SpacePublisher and casts it to
        // DefaultSpacePublisher, so a bean of another implementation fails here with a
        // ClassCastException. Spring calls setApplicationContext before this method, so context is
        // already set.
        spacePublisher = (DefaultSpacePublisher) context.getBean( "spacePublisher", SpacePublisher.class );
    }

    @Override
    public void setApplicationContext( final ApplicationContext applicationContext ) throws BeansException
    {
        context = applicationContext;
    }

    /**
     * Returns one batch of the draft report. The caller passes the returned nextIndex back as
     * startingIndex on the following call and stops when it receives -1; spaceSize is returned so
     * the caller can show progress.
     */
    @Override
    public OutOfSyncPagesBatchResponse getDraftOutOfSyncPagesList( final String spaceKey, final int startingIndex, final int limit )
            throws PublishingUserException
    {
        int returnIndex = startingIndex;

        final Space draftSpace = spaceManager.getSpace( spaceKey );
        final String destinationSpaceKey = publishingConfigurationManager.getPublicSpaceKey( draftSpace );
        // A draft space with no configured public space cannot be compared, so the user gets a
        // message naming the draft space.
        if ( destinationSpaceKey == null )
        {
            throw new PublishingUserException( "publishing.reporting.public.space.missing", draftSpace.getName() );
        }

        final Space destinationSpace = spaceManager.getSpace( destinationSpaceKey );
        publishingManager.checkSpacePublishingOrCopyPermissions( draftSpace, destinationSpace, false );

        final Map<PublishingOption, Boolean> options = publishingConfigurationManager.getSpacePublishingOptions( draftSpace );
        final List<PageChangeSet> pageChangeSets = new ArrayList<>();

        // Counts only the content types enabled in the options. The options map must hold both
        // keys, because the Boolean values are unboxed into the boolean parameters.
        final int spaceSize = getTotalNumberOfPagesToBeChecked( draftSpace,
                options.get( PublishingOption.PUBLISHPAGES ),
                options.get( PublishingOption.PUBLISHBLOGPOSTS ) );

        // Fills pageChangeSets as a side effect and returns the offset for the next call, or -1
        // when the search is exhausted.
        returnIndex = processDraftSpaceBatchLimited( pageChangeSets,
                spaceKey,
                destinationSpaceKey,
                returnIndex,
                limit,
                options,
                spaceSize );

        // Entries whose page cannot be resolved in the draft space come back as null and are
        // dropped here, so results can be shorter than the number of change sets.
        final List<OutOfSyncAbstractPage> outOfSyncAbstractPages = pageChangeSets.stream()
                .map( pcs -> transformPageChangeSetIntoReportModel( pcs, spaceKey, options ) )
                .filter( Objects::nonNull )
                .collect( Collectors.toList() );

        final OutOfSyncPagesBatchResponse batchResponse = new OutOfSyncPagesBatchResponse();
        batchResponse.results = outOfSyncAbstractPages;
        batchResponse.nextIndex = returnIndex;
        batchResponse.spaceSize = spaceSize;

        return batchResponse;
    }

    /**
     * Unlike the draft report, every failure is wrapped in a ValueException. Its value holds
     * whatever report entries could be built, so a caller can show partial results next to the
     * error.
     */
    @Override
    public OutOfSyncPagesBatchResponse getPublicOutOfSyncPagesList( final String spaceKey ) throws ValueException
    {
        final Space draftSpace = spaceManager.getSpace( spaceKey );
        final String destinationSpaceKey = publishingConfigurationManager.getPublicSpaceKey( draftSpace );
        if ( destinationSpaceKey == null )
        {
            PublishingUserException publishingUserException = new PublishingUserException( "publishing.reporting.public.space.missing",
                    draftSpace.getName() );
            // The value is null because no comparison has been done yet.
            throw new ValueException( publishingUserException, null );
        }

        final Space destinationSpace = spaceManager.getSpace( destinationSpaceKey );
        try
        {
            publishingManager.checkSpacePublishingOrCopyPermissions( draftSpace, destinationSpace, false );
        }
        catch ( PublishingUserException e )
        {
            throw new ValueException( e, null );
        }

        final Map<PublishingOption, Boolean> publishingConfigurationOptions = publishingConfigurationManager
                .getSpacePublishingOptions( draftSpace );
        // Both lists are taken from the space publisher's permission-checked lookups, so only
        // content the current user passes those checks for is compared.
        final List<BlogPost> allDraftSpaceBlogPosts = spacePublisher.getPermissionCheckedBlogs( draftSpace );
        final List<Page> allDraftSpacePages = spacePublisher.getPermissionCheckedPages( draftSpace );
        try
        {
            final List<AbstractPageChange> pagesToDeleteOrOutOfsync = spacePublisher.getPagesToDeleteOrOutOfSync( draftSpace, destinationSpace,
                    allDraftSpaceBlogPosts, allDraftSpacePages, publishingConfigurationOptions );
            final List<OutOfSyncAbstractPage> destinationPageChanges = getDestinationSpaceChanges( spaceKey, destinationSpaceKey,
                    publishingConfigurationOptions, pagesToDeleteOrOutOfsync );
            return new OutOfSyncPagesBatchResponse( destinationPageChanges );
        }
        catch ( ValueException e )
        {
            // When the space publisher fails partway, its exception value holds the changes found
            // so far. These are converted to report entries and rethrown with the original error,
            // and an absent value becomes an empty list. The raw List cast expects the value to
            // hold AbstractPageChange items.
            final List<OutOfSyncAbstractPage> destinationPageChanges = getDestinationSpaceChanges( spaceKey, destinationSpaceKey,
                    publishingConfigurationOptions, (List) e.getValue().orElse( Collections.emptyList() ) );
            throw new ValueException( e.getError(), destinationPageChanges );
        }
    }

    /**
     * Builds one report entry per destination page, each with a single change that has a type but
     * no date or user. Changes whose destination entity resolves to null are skipped. The link is
     * rendered with the draft space key as context, while the page itself comes from the
     * destination space.
     */
    private List<OutOfSyncAbstractPage> getDestinationSpaceChanges( String spaceKey, String destinationSpaceKey,
            Map<PublishingOption, Boolean> publishingConfigurationOptions, List<AbstractPageChange> pagesToDeleteOrOutOfsync )
    {
        final List<OutOfSyncAbstractPage> destinationPageChanges = new ArrayList<>();
        //if the DELETEINDESTINATION option is true then the pages in the Public Space are marked as delete (even when they could be actually modified)
        PublishingReportChangeTypesEnum changeType;
        // The option value is unboxed, so the map must contain DELETEINDESTINATION.
        if ( publishingConfigurationOptions.get( PublishingOption.DELETEINDESTINATION ) )
            changeType = PublishingReportChangeTypesEnum.DELETE;
        else //otherwise they are just marked as out of sync and it is left to the user to check exactly what changes
            changeType = PublishingReportChangeTypesEnum.OUT_OF_SYNC;

        for ( AbstractPageChange pageChange : pagesToDeleteOrOutOfsync )
        {
            OutOfSyncAbstractPage outOfSyncAbstractPage = new OutOfSyncAbstractPage();
            // Resolving against the destination key picks the public copy of the page, so title,
            // link and version describe the published page.
            final AbstractPage abstractPage = (AbstractPage) pageChange.getEntity( destinationSpaceKey );
            if ( abstractPage != null )
            {
                outOfSyncAbstractPage.pageName = abstractPage.getTitle();
                outOfSyncAbstractPage.pageLink = getPageURL( abstractPage, spaceKey );
                outOfSyncAbstractPage.version = abstractPage.getVersion();
                final List<AbstractPublishingReportChange> publishingReportPageChanges = new ArrayList<>();
                final PublishingReportPageChange publishingReportPageChange = new PublishingReportPageChange();
                publishingReportPageChange.type = changeType;
                publishingReportPageChanges.add( publishingReportPageChange );
                outOfSyncAbstractPage.changes = publishingReportPageChanges;
                destinationPageChanges.add( outOfSyncAbstractPage );
            }
        }
        return destinationPageChanges;
    }

    /**
     * Maps one change set to a report entry, and the branches set a precedence. An ADD hides every
     * other change type, and a RESTORE hides all but ADD. Otherwise UPDATE, properties, labels,
     * restrictions and workflow state are each added independently. For example, a set holding
     * UPDATE and UPDATE_LABELS with COPYLABELS true yields an UPDATE entry, then its attachment
     * changes, then a LABELS_UPDATE entry.
     */
    private OutOfSyncAbstractPage transformPageChangeSetIntoReportModel( final PageChangeSet pageChangeSet, final String spaceKey,
            final Map<PublishingOption, Boolean> publishingConfigurationOptions )
    {
        final OutOfSyncAbstractPage outOfSyncAbstractPage = new OutOfSyncAbstractPage();
        final List<AbstractPublishingReportChange> publishingReportChanges = new ArrayList<>();

        // The page comes from the first change, resolved against the draft space key; if it
        // resolves to null, the whole entry is dropped by the caller.
        final AbstractPage abstractPage = (AbstractPage) pageChangeSet.getChanges().get( 0 ).getEntity( spaceKey );
        if ( abstractPage == null )
        {
            return null;
        }

        outOfSyncAbstractPage.pageName = abstractPage.getTitle();
        outOfSyncAbstractPage.pageLink = getPageURL( abstractPage, spaceKey );
        outOfSyncAbstractPage.version = abstractPage.getVersion();

        // change type 1: add
        final AbstractPageChange addChange = pageChangeSet.getChangeOfType( EntityChange.ADD );
        if ( addChange != null )
        {
            final PublishingReportPageChange reportAddChange = new PublishingReportPageChange();
            reportAddChange.type = PublishingReportChangeTypesEnum.ADD;
            // Uses the page's last modification date, formatted without a time zone.
            reportAddChange.date = DateUtils.getFormatter2NoTimeZone().format( abstractPage.getLastModificationDate() );

            // Falls back to the creator when no last modifier is recorded; if both are absent, all
            // three user fields stay null.
            final ConfluenceUser lastModifier = abstractPage.getLastModifier() != null ?
                    abstractPage.getLastModifier() :
                    abstractPage.getCreator();

            reportAddChange.userName = lastModifier != null ? lastModifier.getName() : null;
            reportAddChange.displayName = lastModifier != null ? lastModifier.getFullName() : null;
            reportAddChange.userPicture = lastModifier != null ? getUserProfilePicture( lastModifier ) : null;

            publishingReportChanges.add( reportAddChange );
            // Attachment changes come right after the page entry they belong to.
            publishingReportChanges.addAll( getReportAttachmentChanges( addChange ) );
        }
        // change type 8: restoration update
        else if ( pageChangeSet.getChangeOfType( EntityChange.RESTORE ) != null )
        {
            // A restoration entry carries only its type, with no date, user or attachment changes.
            final PublishingReportPageChange pageRestorationChange = new PublishingReportPageChange();
            pageRestorationChange.type = PublishingReportChangeTypesEnum.RESTORATION_UPDATE;
            publishingReportChanges.add( pageRestorationChange );
        }
        else
        {
            // change type 3: update
            final AbstractPageChange updateChange = pageChangeSet.getChangeOfType( EntityChange.UPDATE );
            // UPDATE can be absent while the other change types below are present, in which case
            // no user or date is reported for the page.
            if ( updateChange != null )
            {
                final PublishingReportPageChange reportUpdateChange = new PublishingReportPageChange();
                reportUpdateChange.type = PublishingReportChangeTypesEnum.UPDATE;
                final ConfluenceUser lastModifier = abstractPage.getLastModifier() != null ?
                        abstractPage.getLastModifier() :
                        abstractPage.getCreator();

                reportUpdateChange.userName = lastModifier != null ? lastModifier.getName() : null;
                reportUpdateChange.displayName = lastModifier != null ? lastModifier.getFullName() : null;
                reportUpdateChange.userPicture = lastModifier != null ? getUserProfilePicture( lastModifier ) : null;
                reportUpdateChange.date = DateUtils.getFormatter2NoTimeZone().format( abstractPage.getLastModificationDate() );
                publishingReportChanges.add( reportUpdateChange );
                publishingReportChanges.addAll( getReportAttachmentChanges( updateChange ) );
            }

            // change type 4: properties update
            final AbstractPageChange updatePropsChange = pageChangeSet.getChangeOfType( EntityChange.UPDATE_PROPERTIES );

            // This entry and each one below need both the enabling option and the matching change;
            // a change whose option is off is left out. Each option value is unboxed, so the map
            // must hold its key.
            if ( publishingConfigurationOptions.get( PublishingOption.COPYPROPERTIES ) && updatePropsChange != null )
            {
                final PublishingReportPageChange reportUpdatePropsChange = new PublishingReportPageChange();
                reportUpdatePropsChange.type = PublishingReportChangeTypesEnum.PROPS_UPDATE;
                publishingReportChanges.add( reportUpdatePropsChange );
            }

            // change type 5: labels update
            final AbstractPageChange updateLabelsChange = pageChangeSet.getChangeOfType( EntityChange.UPDATE_LABELS );

            if ( publishingConfigurationOptions.get( PublishingOption.COPYLABELS ) && updateLabelsChange != null )
            {
                final PublishingReportPageChange reportUpdateLabelsChange = new PublishingReportPageChange();
                reportUpdateLabelsChange.type = PublishingReportChangeTypesEnum.LABELS_UPDATE;
                publishingReportChanges.add( reportUpdateLabelsChange );
            }

            // change type 6: restrictions update
            final AbstractPageChange updateRestrictionsChange = pageChangeSet
                    .getChangeOfType( EntityChange.UPDATE_RESTRICTIONS );

            if ( publishingConfigurationOptions.get( PublishingOption.COPY_RESTRICTIONS ) && updateRestrictionsChange != null )
            {
                final PublishingReportPageChange reportUpdateRestrictionsChange = new PublishingReportPageChange();
                reportUpdateRestrictionsChange.type = PublishingReportChangeTypesEnum.RESTRICTIONS_UPDATE;
                publishingReportChanges.add( reportUpdateRestrictionsChange );
            }

            // change type 7: final workflow state not publishable
            final AbstractPageChange awpFinalUnpublishableChange = pageChangeSet
                    .getChangeOfType( EntityChange.AWP_FINAL_UNPUBLISHABLE );

            if ( publishingConfigurationOptions.get( PublishingOption.PUBLISH_AWP_FINAL_STATE ) && awpFinalUnpublishableChange != null )
            {
                final PublishingReportPageChange reportAWPUnpublishableChange = new PublishingReportPageChange();
                reportAWPUnpublishableChange.type = PublishingReportChangeTypesEnum.AWP_UNPUBLISHABLE;
                publishingReportChanges.add( reportAWPUnpublishableChange );
            }
        }
        // The list can be empty, for instance when the set holds only UPDATE_LABELS and COPYLABELS
        // is false; the page is still reported, just with no changes listed.
        outOfSyncAbstractPage.changes = publishingReportChanges;
        return outOfSyncAbstractPage;
    }

    /**
     * Renders the page's link wiki markup to XHTML in the given space's context and returns the
     * href of the resulting anchor. If the renderer emits an error span, it falls back to a
     * viewpage URL built from the web app context path and the page id.
     */
    private String getPageURL( final AbstractPage page, final String spaceKey )
    {
        String stringLink = wikiStyleRenderer.convertWikiToXHtml( new PageContext( spaceKey ), page.getLinkWikiMarkup() );
        final Document document = Jsoup.parse( stringLink, "", Parser.xmlParser() );
        // the renderer produced an error instead of a link, so fall back to the page id URL
        if ( stringLink.contains( "<span class=\"error\">" ) )
        {
            return bootstrapManager.getWebAppContextPath() + "/pages/viewpage.action?pageId=" + page.getId();
        }

        // Elements.attr returns the attribute from the first anchor that has an href, or an empty
        // string when there is none.
        return document.getElementsByTag( "a" ).attr( "href" );
    }

    /**
     * Converts a page change's attachment changes into report entries. Each change must be an
     * AttachmentEntityChange, or the cast fails. The checks run in the order add, update, labels
     * update, delete, and the first one that holds sets the type. A change matching none of them
     * is left out.
     */
    private List<PublishingReportAttachmentChange> getReportAttachmentChanges( final AbstractPageChange pageChange )
    {
        final List<PublishingReportAttachmentChange> publishingReportAttachmentChanges = new ArrayList<>();

        final EntityChangeSet attachmentChanges = pageChange.getAttachmentChanges();

        if ( attachmentChanges != null && attachmentChanges.size() > 0 )
        {
            for ( final EntityChange entityChange : attachmentChanges.getChanges() )
            {
                final AttachmentEntityChange attachmentChange = (AttachmentEntityChange) entityChange;
                final PublishingReportAttachmentChange reportAttachmentChange = new PublishingReportAttachmentChange();
                reportAttachmentChange.attachmentName = attachmentChange.getName();

                if ( attachmentChange.isAdd() )
                {
                    reportAttachmentChange.type = PublishingReportAttachmentChangeTypesEnum.ADD;
                }
                else if ( attachmentChange.isUpdate() )
                {
                    reportAttachmentChange.type = PublishingReportAttachmentChangeTypesEnum.UPDATE;
                }
                else if ( attachmentChange.isUpdateLabels() )
                {
                    reportAttachmentChange.type = PublishingReportAttachmentChangeTypesEnum.LABELS_UPDATE;
                }
                else if ( attachmentChange.isDelete() )
                {
                    reportAttachmentChange.type = PublishingReportAttachmentChangeTypesEnum.DELETE;
                }
                else
                {
                    // Changes that are none of the four reported kinds produce no entry at all.
                    continue;
                }

                // Resolved without a space key. When it is null, the entry keeps only its name and
                // type, with version, date and user fields left unset.
                final Attachment attachment = (Attachment) attachmentChange.getEntity( null );
                if ( attachment != null )
                {
                    reportAttachmentChange.attachmentVersion = attachment.getVersion();
                    final Date attachmentLastModificationDate = attachment.getLastModificationDate();
                    // A missing modification date leaves the date null instead of failing the
                    // formatter.
                    reportAttachmentChange.date = attachmentLastModificationDate != null ?
                            DateUtils.getFormatter2NoTimeZone().format( attachmentLastModificationDate ) :
                            null;

                    final ConfluenceUser lastModifier = attachment.getLastModifier() != null ?
                            attachment.getLastModifier() :
                            attachment.getCreator();

                    reportAttachmentChange.userName = lastModifier != null ? lastModifier.getName() : null;
                    reportAttachmentChange.displayName = lastModifier != null ? lastModifier.getFullName() : null;
                    // Falls back to a default icon when the user has no profile picture, so this
                    // is never null when a modifier or creator exists.
                    reportAttachmentChange.userPicture = lastModifier != null ? getUserProfilePicture( lastModifier ) : null;
                }
                publishingReportAttachmentChanges.add( reportAttachmentChange );
            }
        }

        return publishingReportAttachmentChanges;
    }

    /**
     * Fetches REPORT_BATCH_SIZE results from startingIndex and adds each non-empty change set for
     * a labelled candidate until changeSetList reaches limit. Example: start 0, limit 50, 200
     * results. If the 50th set is added at result 120, the next index is 121. If fewer than 50 are
     * found, it is 200. With spaceSize 150, an index of 200 is not below 150, so -1 is returned.
     */
    private int processDraftSpaceBatchLimited( final List<PageChangeSet> changeSetList, final String originSpaceKey,
            final String destinationSpaceKey, final int startingIndex, final int limit,
            final Map<PublishingOption, Boolean> publishingConfigurationOptions, final int spaceSize )
    {
        // Default when the limit is not reached: the whole batch counts as consumed, even if fewer
        // results came back.
        int nextIndex = startingIndex + REPORT_BATCH_SIZE;
        final List<Content> searchResults = cqlPageSearch( originSpaceKey,
                startingIndex,
                REPORT_BATCH_SIZE,
                publishingConfigurationOptions.get( PublishingOption.PUBLISHPAGES ),
                publishingConfigurationOptions.get( PublishingOption.PUBLISHBLOGPOSTS ) );

        for ( int processedIndex = 0; processedIndex < searchResults.size(); ++processedIndex )
        {
            final Content content = searchResults.get( processedIndex );
            // The search result only gives an id, so the full page or blog post is loaded through
            // the page manager before comparison.
            final AbstractPage candidatePage = pageManager.getAbstractPage( content.getId().asLong() );
            final AbstractPage destinationPage = spacePublisher.loadDestinationPage( destinationSpaceKey, candidatePage );

            // pages without the required label are skipped
            if ( spacePublisher.hasCorrectLabel( candidatePage, publishingConfigurationOptions ) )
            {
                final PageChangeSet candidatePageChangeSet = pagePublisher.createChangeSet( candidatePage,
                        destinationPage,
                        publishingConfigurationOptions );
                // Pages already in sync give an empty change set and are not reported.
                if ( !candidatePageChangeSet.getPageChanges().isEmpty() )
                {
                    changeSetList.add( candidatePageChangeSet );
                }
            }

            // Checked after every result, including unlabelled ones. So with a limit of 0, the
            // loop stops after the first result that adds nothing, at startingIndex + 1.
            if ( changeSetList.size() == limit )
            {
                // Adding 1 makes the next call start just after the last result examined, so no
                // result is checked twice.
                nextIndex = startingIndex + processedIndex + 1;
                break;
            }
        }

        // -1 signals that there are no more results to fetch
        return ( !searchResults.isEmpty() && nextIndex < spaceSize ) ?
                nextIndex :
                -1;
    }

    /**
     * Builds a CQL query limited to the enabled content types and returns one page of results.
     * When neither type is enabled, it returns an empty list without querying, which makes the
     * caller return -1.
     */
    private List<Content> cqlPageSearch( final String spaceKey, final int startingIndex, final int limit, final boolean copyPages,
            final boolean copyBlogs )
    {
        final String contentTypes;
        if ( copyPages && copyBlogs )
        {
            contentTypes = "\"page\",\"blogpost\"";
        }
        else if ( copyPages )
        {
            contentTypes = "\"page\"";
        }
        else if ( copyBlogs )
        {
            contentTypes = "\"blogpost\"";
        }
        else
        {
            return new ArrayList<>();
        }

        // For space key ABC with only pages enabled this produces: space = "ABC" and type in
        // ("page") order by title. Ordering by title keeps offsets from one call lined up with the
        // next while the space content is unchanged.
        final String cqlInput = String.format( "space = \"%s\" and type in (%s) order by title", spaceKey, contentTypes );

        // Requests limit results starting at the given offset with no expansions, and returns only
        // the results of that one page.
        return cqlSearchService.searchContent( cqlInput, new SimplePageRequest( startingIndex, limit ), new Expansion[0] ).getResults();
    }

    /**
     * Adds up the page and blog post counts from the page manager for the enabled types, or
     * returns 0 when neither is enabled. The draft report uses this total to decide when it has
     * reached the end.
     */
    private int getTotalNumberOfPagesToBeChecked( final Space space, final boolean copyPages, final boolean copyBlogposts )
    {
        int numberOfPages = 0;

        if ( copyPages )
        {
            numberOfPages += pageManager.getPages( space, true ).size();
        }
        if ( copyBlogposts )
        {
            numberOfPages += pageManager.getBlogPosts( space, true ).size();
        }
        return numberOfPages;
    }

    /**
     * Returns the URI of the user's profile picture, or the default profile icon under the web app
     * context path when the user accessor returns no picture info.
     */
    protected String getUserProfilePicture( final User user )
    {

        final ProfilePictureInfo picture = userAccessor.getUserProfilePicture( user );
        if ( picture != null )
        {
            return picture.getUriReference();
        }
        return bootstrapManager.getWebAppContextPath() + "/images/icons/profilepics/default.svg";
    }
}
