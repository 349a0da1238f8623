/*
 * Gives HQL that fetches the pages of one space carrying a property whose key is in a bound list
 * and whose value is non-null, plus a "select 1" variant for existence checks. The constants hold
 * the result aliases and parameter names, so callers read columns and bind :spaceid and
 * :pageworkflowdbkeys without repeating the strings.
 */
package com.brineren.confluence.workflow.accesor.entity;

public class PageWorkflowsSpaceAdminDB
{
    public static final String CONTENT_ID_FIELD = "contentId";
    public static final String TITLE_FIELD = "title";
    public static final String TYPE = "type";
    public static final String LONG_WF_FIELD = "longWorkflow";
    public static final String SHORT_WF_FIELD = "shortWorkflow";

    public static final String SPACE_ID_PARAM = "spaceid";
    public static final String PAGE_WORKFLOW_DB_KEYS_PARAM = "pageworkflowdbkeys";

    /**
     * Returns both textVal and stringVal, so either one may hold the workflow. A page matching two
     * keys yields two rows.
     */
    public static final String SQL_PAGE_WORKFLOWS_FOR_SPACE = "SELECT C.id as contentId, C.title as title, OS.type as type, OS.textVal as longWorkflow, OS.stringVal as shortWorkflow " +
            "FROM ContentEntityObject C " +
            "JOIN BucketPropertySetItem OS " +
            "ON C.id = OS.entityId " +
            "WHERE " +
            "    C.space.id = :spaceid " +
            "    AND OS.key IN (:pageworkflowdbkeys) " +
            "    AND (OS.stringVal IS NOT NULL OR OS.textVal IS NOT NULL) ";

    public static final String SQL_HAS_PAGE_WORKFLOWS_FOR_SPACE = "SELECT 1 " +
    "FROM ContentEntityObject C " +
    "JOIN BucketPropertySetItem OS " +
    "ON C.id = OS.entityId " +
    "WHERE " +
    "    C.space.id = :spaceid " +
        "    AND OS.key IN (:pageworkflowdbkeys) " +
        "    AND (OS.stringVal IS NOT NULL OR OS.textVal IS NOT NULL) ";
}
