/*
 * Maps dotted plugin keys to short codes. Each key constant is paired with the code constant of
 * the same prefix, and getFriendApps puts all nineteen pairs into one map. The constants hold no
 * state and are public, so callers can look up a single key or code directly without building the
 * map.
 */
package com.brineren.confluence.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static constants and one static method, so it is used without creating an instance.
 */
public class FriendApps {
    /**
     * Each *_KEY is a map key and its matching *_CODE is the value it maps to, so a new app needs
     * both constants plus a put in getFriendApps.
     */
    public static final String WORKFLOW_KEY = "com.brineren.workflow";
    public static final String WORKFLOW_CODE = "cws";
    public static final String WORKFLOW_LITE_KEY = "com.brineren.cloud.approvals";
    public static final String WORKFLOW_LITE_CODE = "cwls";
    public static final String APPROVALS_KEY = "com.brineren.workflow.approvals";
    public static final String APPROVALS_CODE = "cas";
    public static final String PUBLISHING_KEY = "com.brineren.publishing";
    public static final String PUBLISHING_CODE = "pubs";
    public static final String REMOTE_PUBLISHING_KEY = "com.brineren.remotepublishing";
    public static final String REMOTE_PUBLISHING_CODE = "rps";
    public static final String CANVAS_KEY = "com.brineren.adhoccanvas";
    public static final String CANVAS_CODE = "cvs";
    public static final String SHARE_IT_KEY = "com.keinoby.confluence.plugins.share-attachments";
    public static final String SHARE_IT_CODE = "shrs";
    public static final String CHECKLISTS_KEY = "com.brineren.checklists";
    public static final String CHECKLISTS_CODE = "chks";
    /**
     * Keys are compared as exact strings, so any change in spelling or case stops lookups by the
     * old value from matching.
     */
    public static final String METADATA_KEY = "org.andya.confluence.plugins.metadata";
    public static final String METADATA_CODE = "mets";
    public static final String LEAFLET_KEY = "com.keinoby.confluence.plugins.leaflet";
    public static final String LEAFLET_CODE = "leas";
    public static final String YOIKEE_KEY = "com.keinoby.confluence.plugins.yoikee-creator";
    public static final String YOIKEE_CODE = "yois";

    public static final String COMUNARDO_METADATA_KEY = "com.communardo.confluence.metadata";
    public static final String COMUNARDO_METADATA_CODE = "com-met";

    // Scroll Versions
    public static final String K15T_SCROLL_VERSIONS_KEY = "com.k15t.scroll.scroll-versions";
    public static final String K15T_SCROLL_VERSIONS_CODE = "k15-ver";
    // Scroll PDF
    public static final String K15T_SCROLL_PDF_KEY = "com.k15t.scroll.scroll-pdf";
    public static final String K15T_SCROLL_PDF_CODE = "k15-pdf";
    // Scroll Versions
    public static final String K15T_SCROLL_VERSIONS_WORKFLOWS_KEY = "com.k15t.scroll.scroll-versions-comala-workflows-integration";
    public static final String K15T_SCROLL_VERSIONS_WORKFLOWS_CODE = "k15-wf";
    // Scroll Documents
    public static final String K15T_SCROLL_DOCUMENTS_KEY = "k15t-scroll-document-versions-for-confluence";
    public static final String K15T_SCROLL_DOCUMENTS_CODE = "k15t-doc";

    public static final String SR_REPORTING_KEY = "net.customware.confluence.plugin.reporting";
    public static final String SR_REPORTING_CODE = "sr-rep";

    public static final String REFINED_WIKI_THEME_KEY = "com.refinedwiki.confluence.plugins.theme.original";
    public static final String REFINED_WIKI_THEME_CODE = "rw-the";
    public static final String BRIKIT_THEME_KEY = "com.brikit.themepress";
    public static final String BRIKIT_THEME_CODE = "bk-the";

    /**
     * Builds a fresh HashMap on each call, so a caller that adds or removes entries does not
     * affect later callers; iteration order follows HashMap and is not the order of the puts.
     */
    public static Map<String, String> getFriendApps() {
        Map<String, String> friendApps = new HashMap<>();
        friendApps.put(WORKFLOW_KEY, WORKFLOW_CODE);
        friendApps.put(WORKFLOW_LITE_KEY, WORKFLOW_LITE_CODE);
        friendApps.put(APPROVALS_KEY, APPROVALS_CODE);
        friendApps.put(PUBLISHING_KEY, PUBLISHING_CODE);
        friendApps.put(REMOTE_PUBLISHING_KEY, REMOTE_PUBLISHING_CODE);
        friendApps.put(CANVAS_KEY, CANVAS_CODE);
        friendApps.put(SHARE_IT_KEY, SHARE_IT_CODE);
        friendApps.put(CHECKLISTS_KEY, CHECKLISTS_CODE);
        friendApps.put(METADATA_KEY, METADATA_CODE);
        friendApps.put(LEAFLET_KEY, LEAFLET_CODE);
        friendApps.put(YOIKEE_KEY, YOIKEE_CODE);
        friendApps.put(COMUNARDO_METADATA_KEY, COMUNARDO_METADATA_CODE);
        friendApps.put(K15T_SCROLL_VERSIONS_KEY, K15T_SCROLL_VERSIONS_CODE);
        friendApps.put(K15T_SCROLL_PDF_KEY, K15T_SCROLL_PDF_CODE);
        friendApps.put(K15T_SCROLL_VERSIONS_WORKFLOWS_KEY, K15T_SCROLL_VERSIONS_WORKFLOWS_CODE);
        friendApps.put(K15T_SCROLL_DOCUMENTS_KEY, K15T_SCROLL_DOCUMENTS_CODE);
        friendApps.put(SR_REPORTING_KEY, SR_REPORTING_CODE);

        // Putting these entries last changes nothing about the map's order, since HashMap does not
        // keep insertion order.
        friendApps.put(REFINED_WIKI_THEME_KEY, REFINED_WIKI_THEME_CODE);
        friendApps.put(BRIKIT_THEME_KEY, BRIKIT_THEME_CODE);

        // If two constants ever held the same key, the later put would overwrite the earlier one
        // and the map would have fewer than nineteen entries.
        return friendApps;
    }
}
