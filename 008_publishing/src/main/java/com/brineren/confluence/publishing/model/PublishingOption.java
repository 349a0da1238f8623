/*
 * Lists the publishing switches a space can set, each as a stored configuration key plus a
 * built-in default. Code refers to an option by its constant, as the map keys in SpaceChangeSet
 * do. getKeyName gives the stored key and isChecked gives the default. Nothing in the enum changes
 * a default after construction. SpaceChangeSet reads the values a space actually uses from its own
 * options map, not from here.
 */
package com.brineren.confluence.publishing.model;

/**
 * Each option pairs a configuration key with the default value held in checked. For example,
 * COPYLABELS prints as "com.brineren.space-config.publishing.options.labels=true".
 */
public enum PublishingOption {
    /**
     * Keys do not share one prefix. Some use space-config.publishing.options, others
     * space-config-publishing or space-config-copy, and several begin with publishing. instead.
     * Any lookup therefore has to use getKeyName rather than build the key from a pattern.
     */
    COPYPROPERTIES("com.brineren.space-config.publishing.options.properties", true),
    COPYLABELS("com.brineren.space-config.publishing.options.labels", true),
    PUBLISHPAGES("com.brineren.space-config.publishing.options.pages", true),
    PUBLISHBLOGPOSTS("com.brineren.space-config.publishing.options.blogposts", true),
    DELETEINDESTINATION("com.brineren.space-config.publishing.options.deleteindestination", false),
    REPLACELOCALREFERENCES("com.brineren.space-config-publishing.replace-local-references", true),
    COPYSCAFFOLDDATA("com.brineren.space-config-publishing.scaffold", false),
    COPYVERSIONCOMMENTS("com.brineren.space-config-publishing.versioncomments", true),
    IGNORE_MANIFEST("com.brineren.space-config-publishing.ignore-manifest", false),
    IGNORE_TOPLEVELPAGES("com.brineren.space-config-publishing.ignore-toplevel", true),
    IGNORE_PARENT_AND_POSITION("com.brineren.space-config-publishing.ignore-parentposition", false),
    OVERRIDE_CONTENT("com.brineren.space-config-publishing.override-content", false),
    SYNC_LABEL_IGNORE("com.brineren.space-config-publishing.ignore-synclabel", true),
    SYNC_LABEL_IGNORE_ON_BLOGPOSTS("com.brineren.space-config-publishing.ignore-blogpostsynclabel", false),
    SYNC_LABEL_CASCADE_MODE_ENABLED("com.brineren.space-config-publishing.cascade-mode-synclabel", false),
    DELETE_SYNC_LABL_ON_SOURCE("com.brineren.space-config-publishing.delete-sync-label-on-source", false),
    EXCLUSIVE_SYNC_LABEL("publishing.space-config-publishing.exclusive-sync-label", false),
    EXACT_LABEL_SYNC("com.brineren.space-config-publishing.exact-label-sync", true),
    COPY_SPACE("com.brineren.space-config-copy.space", false),
    COPY_FOR_PUBLISHING("com.brineren.space-config-copy.copy-for-publishing", false),
    PUBLIC_TO_DRAFT_SYNC_REQUIRED("com.brineren.space-config.publishing.options.publicToDraftSyncRequired", false),
    PUBLISH_AWP_FINAL_STATE("publishing.space-config-publishing.copy-awpfinalstate", false),
    USE_PUBLISHING_DATE("publishing.space-config-publishing.use-publish-date", false),
    COPY_RESTRICTIONS("publishing.space-config-publishing.copy-restrictions",true),
    SUPPRESS_NOTIFICATIONS("publishing.space-config-publishing.suppress-notifications",true),
    DRAFT_WATERMARK("publishing.space-config-publishing.draft-watermark=Draft Watermark",true)
    ;

    /**
     * Set only by the constructor. It is not final, but no method in this enum assigns it later.
     */
    private boolean checked;
    private final String keyName;

    public String getKeyName() {
        return keyName;
    }

    PublishingOption(String keyName, boolean checked) {
        this.checked = checked;
        this.keyName = keyName;
    }

    public boolean isChecked() {
        return this.checked;
    }

    /**
     * The printed text joins key and default with '=', so it differs from getKeyName and cannot be
     * used as a lookup key.
     */
    @Override
    public String toString() {
        return this.keyName + "=" + this.checked;
    }
}
