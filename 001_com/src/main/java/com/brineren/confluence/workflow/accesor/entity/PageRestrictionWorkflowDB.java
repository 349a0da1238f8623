/*
 * Groups HQL queries that report permission entries on current content with a non-null
 * 'metadata.awpState' property, limited to the spaces whose keys are bound as the :spacekeys list.
 * Direct-restriction queries use permission sets owned by the content itself.
 * Inherited-restriction queries walk content.ancestors and use 'View' sets owned by an ancestor.
 * Each restriction listing has a "select 1" twin with the same filters for checking whether any
 * row exists. The read-confirmation queries split content with an adhoc-pattern property by
 * whether it also has a read-ack property. The aliases contentId, title, key, type, permission and
 * state name the result columns.
 */
package com.brineren.confluence.workflow.accesor.entity;

public class PageRestrictionWorkflowDB {
    /**
     * The private constructor stops instantiation, since the class only carries constants.
     */
    private PageRestrictionWorkflowDB() {}

    /**
     * Returns one row per permission entry, so a page whose set holds three entries yields three
     * rows that repeat its id, title and state. Any permission set type counts. state reads
     * stringVal only, so a page whose state is stored only in textVal still passes the filter but
     * comes back with a null state.
     */
    public static final String SQL_PAGE_RESTRICTION_WITH_WORKFLOW_SPACE = "select " +
        "content.id as contentId, " +
        "content.title as title, " +
        "space.key as key, " +
        "permissionSet.type as type, " +
        "permission as permission, " +
        "contentProperty.stringVal as state " +
        "from Space space " +
        "inner join ContentEntityObject content on content.space.id = space.id " +
        "inner join BucketPropertySetItem contentProperty on contentProperty.entityId = content.id " +
        "inner join ContentPermissionSet permissionSet on content.id = permissionSet.owningContent.id " +
        "inner join ContentPermission permission on permissionSet.id = permission.owningSet.id " +
            "where " +
            "content.contentStatus = 'current' " +
            "and contentProperty.key = 'metadata.awpState' " +
            "and (contentProperty.stringVal is not null or contentProperty.textVal is not null) " +
                "and space.key in (:spacekeys)";

    /**
     * Uses the same joins and filters as the listing query but selects the constant 1, so any
     * returned row shows at least one restricted workflow page in the given spaces.
     */
    public static final String SQL_EXIST_PAGE_RESTRICTION_WITH_WORKFLOW_SPACE = "select " +
        "1 " +
        "from Space space " +
        "inner join ContentEntityObject content on content.space.id = space.id " +
        "inner join BucketPropertySetItem contentProperty on contentProperty.entityId = content.id " +
        "inner join ContentPermissionSet permissionSet on content.id = permissionSet.owningContent.id " +
        "inner join ContentPermission permission on permissionSet.id = permission.owningSet.id " +
            "where " +
            "content.contentStatus = 'current' " +
            "and contentProperty.key = 'metadata.awpState' " +
            "and (contentProperty.stringVal is not null or contentProperty.textVal is not null) " +
                "and space.key in (:spacekeys)";

    /**
     * Each row carries ancestorId, the ancestor whose 'View' set supplies the restriction.
     * distinct removes repeated rows, but a page under two restricted ancestors still appears once
     * per ancestor. Only 'View' sets count here, unlike the direct query.
     */
    public static final String SQL_PAGE_INHERITED_RESTRICTION_WITH_WORKFLOW_SPACE = "select distinct " +
        "content.id as contentId, " +
        "content.title as title, " +
        "space.key as key, " +
        "permissionSet.type as type, " +
        "permission as permission, " +
        "contentProperty.stringVal as state, " +
        "ancestor.id as ancestorId " +
        "from Space space " +
        "inner join ContentEntityObject content on content.space.id = space.id " +
        "inner join BucketPropertySetItem contentProperty on contentProperty.entityId = content.id " +
        "inner join content.ancestors ancestor " +
        "inner join ContentPermissionSet permissionSet on permissionSet.owningContent.id = ancestor.id " +
        "inner join ContentPermission permission on permissionSet.id = permission.owningSet.id " +
            "where " +
            "content.contentStatus = 'current' " +
            "and contentProperty.key = 'metadata.awpState' " +
            "and (contentProperty.stringVal is not null or contentProperty.textVal is not null) " +
            "and permissionSet.type = 'View'" +
                "and space.key in (:spacekeys) ";

    /**
     * Skips the permission joins. Each ancestor is tested with an IN subquery over content in the
     * same space that owns a 'View' set with at least one permission entry, and one row is
     * returned per matching content and ancestor pair.
     */
    public static final String SQL_EXIST_PAGE_INHERITED_RESTRICTION_WITH_WORKFLOW_SPACE = "select " +
        "1 " +
        "from Space space " +
        "inner join ContentEntityObject content on content.space.id = space.id " +
        "inner join BucketPropertySetItem contentProperty on contentProperty.entityId = content.id " +
        "join content.ancestors a " +
            "where " +
            "content.contentStatus = 'current' " +
            "and contentProperty.key = 'metadata.awpState' " +
            "and (contentProperty.stringVal is not null or contentProperty.textVal is not null) " +
            "and a.id in (Select " +
                "c.id " +
                "from ContentEntityObject c, " +
                "ContentPermissionSet permissionSet, " +
                "ContentPermission permission " +
                "where c.id = permissionSet.owningContent.id " +
                "and permissionSet.id = permission.owningSet.id " +
                "and c.space.id = space.id " +
                "and permissionSet.type = 'View') " +
                "and space.key in (:spacekeys) ";


    /**
     * Lists permission entries of pages that have a state in stringVal and at least one property
     * whose key matches the adhoc like-pattern, but no read-ack property. Unlike the restriction
     * queries it joins in the where clause and applies no contentStatus filter.
     */
    public static final String SQL_PAGE_WORKFLOW_NOT_READ_CONFIRMATION = "Select " +
        "content.id as contentId, " +
        "content.title as title, " +
        "content.space.key as key, " +
        "permissionSet.type as type, " +
        "permission as permission, " +
        "contentProperty.stringVal as state " +
        "from BucketPropertySetItem contentProperty, " +
        "ContentEntityObject content, " +
        "ContentPermissionSet permissionSet, " +
        "ContentPermission permission " +
            "where content.id = contentProperty.entityId " +
            "and content.id = permissionSet.owningContent.id " +
            "and permissionSet.id = permission.owningSet.id " +
                "and contentProperty.key = 'metadata.awpState' " +
                "and contentProperty.stringVal is not null " +
                "and content.id not in (Select aPropertyEntry.entityId " +
                "from BucketPropertySetItem aPropertyEntry " +
                "where aPropertyEntry.key = 'com.brineren.workflow.read-ack') " +
                "and content.id in (Select bPropertyEntry.entityId " +
                "from BucketPropertySetItem bPropertyEntry " +
                "where bPropertyEntry.key like '%com.brineren.workflow.adhoc.%') " +
                "and content.space.key in (:spacekeys)";

    /**
     * The inherited counterpart returns no permission columns, only id, title, space key and
     * state. There is no distinct, so a page appears once for each ancestor that owns a 'View' set
     * with entries in the page's own space.
     */
    public static final String SQL_PAGE_INHERITED_WORKFLOW_NOT_READ_CONFIRMATION = "Select " +
        "content.id as contentId, " +
        "content.title as title, " +
        "content.space.key as key, " +
        "contentProperty.stringVal as state " +
        "from BucketPropertySetItem contentProperty, " +
        "ContentEntityObject content " +
        "join content.ancestors a " +
        "where content.id = contentProperty.entityId " +
                "and contentProperty.key = 'metadata.awpState' " +
                "and contentProperty.stringVal is not null " +
                "and content.id not in (Select aPropertyEntry.entityId " +
                "from BucketPropertySetItem aPropertyEntry " +
                "where aPropertyEntry.key = 'com.brineren.workflow.read-ack') " +
                "and content.id in (Select bPropertyEntry.entityId " +
                "from BucketPropertySetItem bPropertyEntry " +
                "where bPropertyEntry.key like '%com.brineren.workflow.adhoc.%') " +
                "and a.id in (Select " +
                "c.id " +
                "from ContentEntityObject c, " +
                "ContentPermissionSet permissionSet, " +
                "ContentPermission permission " +
                "where c.id = permissionSet.owningContent.id " +
                "and permissionSet.id = permission.owningSet.id " +
                "and c.space.id = content.space.id " +
                "and permissionSet.type = 'View') " +
                "and content.space.key in (:spacekeys)";

    /**
     * Lists permission entries of pages that have both an adhoc-pattern property and a read-ack
     * property. It has no state column and no :spacekeys filter, so it covers every space and
     * needs no parameters. Rows multiply across both joins, so a page with two adhoc properties
     * and two permission entries yields four rows.
     */
    public static final String SQL_PAGE_READ_CONFIRMATION_WORKFLOW = "Select " +
        "content.id as contentId, " +
        "content.title as title, " +
        "space.key as key, " +
        "permissionSet.type as type, " +
        "permission as permission " +
        "from BucketPropertySetItem contentProperty, " +
        "ContentEntityObject content, " +
        "ContentPermissionSet permissionSet, " +
        "ContentPermission permission, " +
        "Space space " +
        "where contentProperty.key like '%com.brineren.workflow.adhoc.%' " +
        "and content.id = contentProperty.entityId " +
        "and content.id = permissionSet.owningContent.id " +
        "and content.space.id = space.id " +
        "and permissionSet.id = permission.owningSet.id " +
                "and content.id in (Select aPropertyEntry.entityId " +
                "from BucketPropertySetItem aPropertyEntry " +
                "where aPropertyEntry.key = 'com.brineren.workflow.read-ack') ";
}
