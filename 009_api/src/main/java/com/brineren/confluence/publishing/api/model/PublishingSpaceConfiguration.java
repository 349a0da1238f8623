package com.brineren.confluence.publishing.api.model;

/**
 * Every flag is a public, non-final boolean defaulting to false, so a new instance starts with all
 * options off. No constructor or validation, so any combination of flags can be set.
 */
public class PublishingSpaceConfiguration {
    public boolean copyPagesOpt;
    public boolean ignoreTopLevelOpt ;// whether to ignore the top level page when publishing
    public boolean copyLabelsOpt ;
    public boolean replaceLabelsExactlyOpt;
    public boolean copyBlogPostsOpt;
    public boolean deleteTargetPagesOpt ;
    public boolean overrideContentOpt ;
    public boolean replaceModDateWithPubDateOption;
    public boolean copyPropertiesOpt ;
    public boolean ignoreSyncLabelOpt ;// whether to ignore the page sync label when publishing !
    public boolean includeChildPagesOpt ;
    public boolean copyBlogIgnoreSyncLabelOpt ;// whether to ignore the blog sync label when publishing !
    public boolean removeSourceSyncLabelOpt ;// whether to remove the source sync label from all published pages (target !)
    public boolean onlySyncPagesWithNoSyncLabelOpt;
    public boolean ignoreManifestOpt ;
    public boolean copyScaffoldDataOpt;
    public boolean copyVersionUpdateCommentsOpt ;
    public boolean copyWorkflowsFinalStateVersionOpt;
    public boolean draftWatermarkOpt;
    public boolean displayStatusLozengeOpt;
    public boolean copyPageRestrictionsOpt;
    public boolean singlePagePublishingOpt;// whether only a single page is being published
}
