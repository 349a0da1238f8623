/*
 * Holds two query strings, each bound to a `:spacekeys` list parameter. One finds pages with their
 * own permission sets, and the other finds pages that have restricted ancestors. The private
 * constructor stops the class from being instantiated.
 */
package com.brineren.confluence.publishing.content.entity;

public class PageRestrictionDB {

    /**
     * Gives one row per permission on each current page that has a parent, and the row carries the
     * whole permission entity.
     */
    public static final String SQL_PAGE_RESTRICTIONS =
            "select page.id as contentId, page.title as title, space.key as key," +
            " permissionSet.type as type, permission as permission " +
            "from Space space, Page page, ContentPermissionSet permissionSet, ContentPermission permission " +
            "where page.space.id = space.id and page.id = permissionSet.owningContent.id" +
            " and permissionSet.id = permission.owningSet.id and page.parent is not null" +
            " and page.contentStatus = 'current' and space.key in (:spacekeys)";

    /**
     * Gives current pages that have a restricted ancestor in the same space; a page with two such
     * ancestors appears twice.
     */
    public static final String SQL_PAGE_INHERITED_RESTRICTIONS =
             "select page.id as contentId, page.title as title, space.key as key " +
             "from Space space, Page page join page.ancestors as ancestor " +
             "where page.space.id = space.id and page.contentStatus = 'current' and ancestor.id in (" +
             "Select p.id from Page p, ContentPermissionSet permissionSet, ContentPermission permission "+
             "where p.id = permissionSet.owningContent.id and permissionSet.id = permission.owningSet.id "+
             "and p.space.id = space.id) " +
             "and space.key in (:spacekeys) ";

    private PageRestrictionDB(){
    }



}
