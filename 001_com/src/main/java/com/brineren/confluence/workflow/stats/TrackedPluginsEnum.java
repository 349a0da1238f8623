/*
 * Fixed set of other add-ons checked during statistics gathering. Each constant pairs a key,
 * looked up through PluginAccessor, with the label reported as statParam. StatsGatheringJob walks
 * values() in declaration order, so adding, removing or reordering constants changes the report
 * directly.
 */
package com.brineren.confluence.workflow.stats;

/**
 * Plugins whose installation status is reported in the workflow statistics.
 *
 *  Each plugin key is paired with the statParam used to report it.
 */
public enum TrackedPluginsEnum {
    /**
     * The key must match the installed plugin's key exactly, since lookup is by key alone; the
     * label is only copied into the report.
     */
    COMALA_PUBLISHING("com.brineren.publishing", "Brineren-Publishing"),
    SCROLL_VERSIONS("com.k15t.scroll.scroll-versions", "k15t-Scroll Versions"),
    SCROLL_PDF("com.k15t.scroll.scroll-pdf", "k15t-Scroll PDF Exporter"),
    SCROLL_HTML("com.k15t.scroll.scroll-html", "k15t-Scroll HTML Exporter"),
    COMMUNARDO_METADATA("com.communardo.confluence.metadata", "Communardo-Metadata for Confluence"),
    SERVICEROCKET_REPORTING("net.customware.confluence.plugin.reporting", "Service Rocket-Reporting"),
    REFINEDWIKI_THEME("com.refinedwiki.confluence.plugins.theme.original", "Refined Wiki-Refined Theme for Confluence"),
    ANDYARMSTRONG_METADATA("org.andya.confluence.plugins.metadata", "Andy Armstrong-Metadata"),
    COMALA_WORKFLOWS_FOR_SCROLL_VERSIONS("com.k15t.scroll.scroll-versions-comala-workflows-integration", "k15t-Scroll Versions Comala Workflows Integration"),
    COMALA_WORKFLOWS_REMOTE_PUBLISHING("com.brineren.remotepublishing", "Brineren-Workflows Remote Publishing"),
    BRIKIT_THEME_PRESS("com.brikit.themepress", "Brikit Theme Press for Confluence");

    /**
     * Both fields are set once by the constructor and only read through the getters.
     */
    private String key;
    private String statParam;

    TrackedPluginsEnum(String key, String statParam) {
        this.key = key;
        this.statParam = statParam;
    }

    public String getKey() {
        return this.key;
    }

    public String getStatParam() {
        return this.statParam;
    }
}
