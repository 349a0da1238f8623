/*
 * Runtime-retained method annotation that lists the permission types a REST method needs. Each
 * type pairs an optional Confluence Permission with the HTTP status and message for a failed
 * check.
 */
package com.brineren.confluence.adhoclists.rest;

import com.atlassian.confluence.security.Permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.servlet.http.HttpServletResponse;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionRequired {
    /**
     * Defaults to an empty array, so an annotated method with no types lists nothing to check.
     */
    Type[] permissionTypes() default {};

    enum Type {
        /**
         * A missing view right maps to 404 rather than 403.
         */
        VIEW(Permission.VIEW, HttpServletResponse.SC_NOT_FOUND, "No permission to view content"),
        EDIT(Permission.EDIT, HttpServletResponse.SC_FORBIDDEN, "No permission to edit content"),
        /**
         * These three types carry a null Permission, so getPermission returns null for them. Only
         * VIEW and EDIT map to a Confluence permission.
         */
        CREATEPAGE(null, HttpServletResponse.SC_FORBIDDEN, "No permission to create content"),
        SHOWBOARD(null, HttpServletResponse.SC_FORBIDDEN, "Adhoc Boards are not enabled in this space"), 
        SHOWLIST(null, HttpServletResponse.SC_FORBIDDEN, "Adhoc Lists are not enabled in this space");

        private final Permission permission;
        private final int httpErrorCode;
        private final String message;

        Type(Permission permission, int errorCode, String message) {
            this.permission = permission;
            this.httpErrorCode = errorCode;
            this.message = message;
        }

        public Permission getPermission() {
            return permission;
        }

        public int getHttpErrorCode() {
            return httpErrorCode;
        }

        public String getMessage() {
            return message;
        }
    }
}
