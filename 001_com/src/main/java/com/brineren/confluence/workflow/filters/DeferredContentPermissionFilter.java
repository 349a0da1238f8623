/*
 * Collects page permission changes during a request and applies them through the workflow
 * permission setter after the rest of the filter chain has finished. Static methods store the
 * pending changes as attributes of the current webwork request: a list of per-page addition sets
 * and a single replacement set. doFilter reads both attributes back once the chain returns. It
 * applies the additions first and then the replacement set, so changes recorded outside a request
 * that passes through this filter are never applied.
 */
package com.brineren.confluence.workflow.filters;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.ContentPermission;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.WorkflowPagePermissionSetter;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

/**
 * Defers permission changes made through {@link com.brineren.confluence.workflow.WorkflowPagePermissionSetter}
 * to the end of the request.
 * We have two permission types:
 * 1. permission entries - things we want to add. Any other permissions on the page will stay
 * 2. permission set - set the page permission to this specific list and remove everything else
 */
public class DeferredContentPermissionFilter implements Filter {
    private static final Logger log = Logger.getLogger(DeferredContentPermissionFilter.class);
    /**
     * Request attribute holding a List of ContentPermissionChangesSet, one per page, filled by
     * addContentPermissionAddition.
     */
    private static final String ADD_PERMISSIONS_KEY = "com.brineren.workflow.permissions.additions";
    /**
     * Request attribute holding a single ContentPermissionChangesSet, filled by
     * addContentPermissionChanges.
     */
    private static final String SET_PERMISSIONS_KEY = "com.brineren.workflow.permissions.sets";
    /**
     * Looked up in init and null until then, so init must run before doFilter.
     */
    private WorkflowPagePermissionSetter workflowPagePermissionSetter;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The chain runs first so every change recorded while handling the request is already in
        // the attributes before any of them is applied.
        chain.doFilter(request, response);

        // Failures are only logged: the chain has already run, and nothing is thrown back to the
        // caller.
        try {
            //additions are added
            @SuppressWarnings("unchecked")
            List<ContentPermissionChangesSet> additions = (List<ContentPermissionChangesSet>)request.getAttribute(ADD_PERMISSIONS_KEY);
            if (additions != null) {
                for (ContentPermissionChangesSet addition : additions) {
                    addContentPermissions(addition);
                }
            }
            //sets are set, that is they remove anything else the page has
            ContentPermissionChangesSet changes = (ContentPermissionChangesSet)request.getAttribute(SET_PERMISSIONS_KEY);
            if (changes != null) {
                setContentPermissions(changes);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private void addContentPermissions(ContentPermissionChangesSet additions) {
        ContentEntityObject ceo = additions.getCeo();
        for(ContentPermission contentPermission : additions) {
            workflowPagePermissionSetter.addContentPermission(contentPermission, ceo);
        }
    }

    private void setContentPermissions(ContentPermissionChangesSet changesSet) {
        ContentEntityObject ceo = changesSet.getCeo();
        // The set is copied into a new list because the setter takes a List.
        workflowPagePermissionSetter.setContentPermissions(Lists.newArrayList(changesSet), ceo);
    }

    /**
     * Reuses the change set whose page equals ceo (Objects.equal also matches two nulls), so
     * repeated calls for one page merge into one set. For example, two calls for page A and one
     * for page B leave a list of two sets, and a permission added twice is kept once by the
     * HashSet.
     */
    public static void addContentPermissionAddition(ContentPermission permission, ContentEntityObject ceo) {
        @SuppressWarnings("unchecked")
        List<ContentPermissionChangesSet> allAdditions = (List<ContentPermissionChangesSet>)ServletActionContext.getRequest().getAttribute(
                ADD_PERMISSIONS_KEY);
        // The list is created lazily and stored on the request before anything is added, so later
        // calls in the same request find and extend the same list.
        if (allAdditions == null) {
            allAdditions = Lists.newArrayList();
            ServletActionContext.getRequest().setAttribute(ADD_PERMISSIONS_KEY, allAdditions);
        }
        ContentPermissionChangesSet additions = null;
        for (ContentPermissionChangesSet existing : allAdditions) {
            if (Objects.equal(existing.getCeo(), ceo)) {
                additions = existing;
                break;
            }
        }
        if (additions == null) {
            additions = new ContentPermissionChangesSet(ceo);
            allAdditions.add(additions);
        }
        additions.add(permission);
    }

    /**
     * Only one replacement set exists per request: it keeps the page given on the first call, and
     * later calls add their permissions to it whatever ceo they pass.
     */
    public static void addContentPermissionChanges(List<ContentPermission> permissionChanges, ContentEntityObject ceo) {
        ContentPermissionChangesSet existingChanges = (ContentPermissionChangesSet)ServletActionContext.getRequest().getAttribute(SET_PERMISSIONS_KEY);
        if (existingChanges == null) {
            existingChanges = new ContentPermissionChangesSet(ceo);
            ServletActionContext.getRequest().setAttribute(SET_PERMISSIONS_KEY, existingChanges);
        }
        existingChanges.addAll(permissionChanges);
    }

    /**
     * A HashSet of permissions tagged with the single page they apply to; the page is fixed when
     * the set is built.
     */
    public static class ContentPermissionChangesSet extends HashSet<ContentPermission> {
        private ContentEntityObject ceo;
        public ContentPermissionChangesSet(ContentEntityObject ceo) {
            this.ceo = ceo;
        }

        public ContentEntityObject getCeo() {
            return ceo;
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Resolves the setter from the plugin container by its component name, since this filter
        // has no constructor that takes it.
        workflowPagePermissionSetter = PluginContainerManager.getComponent("workflowPagePermissionSetter", WorkflowPagePermissionSetter.class);
    }
}
