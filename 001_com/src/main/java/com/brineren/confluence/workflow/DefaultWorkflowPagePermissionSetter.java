/*
 * Adds, removes and replaces content restrictions on a piece of Confluence content through
 * ContentPermissionManager. Adding first checks for an equal permission already held in a set
 * owned by the same content, so the same permission is not added twice. Both removal paths act
 * only on the set of the given type whose owning content is the page itself. When a removal finds
 * something, and after the bulk set, the entity manager is flushed so the pending changes are
 * written before the caller goes on.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A class that implements permissions on a page
 */
@Component("workflowPagePermissionSetter")
public class DefaultWorkflowPagePermissionSetter implements WorkflowPagePermissionSetter
{
	private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowPagePermissionSetter.class);

	private final ContentPermissionManager contentPermissionManager;
	/**
	 * Source of the JPA entity manager that flushRestrictionsRemoval flushes after removals and
	 * bulk sets.
	 */
	private final EntityManagerProvider entityManagerProvider;

	public DefaultWorkflowPagePermissionSetter(
		@ComponentImport final ContentPermissionManager contentPermissionManager,
		@ComponentImport final EntityManagerProvider entityManagerProvider)
	{
		this.contentPermissionManager = contentPermissionManager;
		this.entityManagerProvider = entityManagerProvider;
	}

	/**
	 * Calls the manager only when hasContentPermission finds no match, so repeated calls with the
	 * same permission and page add it once.
	 */
	@Override
	public void addContentPermission(final ContentPermission permission, ContentEntityObject ceo)
	{
		if (log.isDebugEnabled()) {
			log.debug("Adding Content Permission: " + permission + " on page: " + ceo);
		}
		if (!hasContentPermission(permission, ceo))
		{
			contentPermissionManager.addContentPermission(permission, ceo);
		}
	}

	/**
	 * Scans the manager's sets of the permission's type for this content; a set counts only when
	 * its owning content id equals ceo's id, so an equal permission in a set owned by other
	 * content is not a match. An empty list gives false.
	 */
	private boolean hasContentPermission(ContentPermission contentPermission, ContentEntityObject ceo)
	{
		List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(ceo, contentPermission.getType());
		if (log.isDebugEnabled()) {
			log.debug("Existing permission sets: " + permissionSets);
		}
		for (ContentPermissionSet contentPermissionSet : permissionSets)
		{
			if (contentPermissionSet.getOwningContent().getId() == ceo.getId() && contentPermissionSet.contains(contentPermission))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes one stored permission through the manager and does not flush; the public callers
	 * flush afterwards.
	 */
	@SuppressWarnings( { "deprecation", "CastToConcreteClass" })
	private void removePermission(ContentPermission permission)
	{
		contentPermissionManager.removeContentPermission(permission);
	}

	/**
	 * Removes at most one permission: the first in the page's own set of that type that compares
	 * equal (compareTo returns 0) to the given one. The stored object found in the set is deleted,
	 * not the argument. A missing set, or a set owned by other content, leaves everything
	 * unchanged and skips the flush.
	 */
	@Override
	public void removePermission(ContentPermission contentPermission, ContentEntityObject ceo)
	{
		if (log.isDebugEnabled()) {
			log.debug("Removing content permission: " + contentPermission + " on page: " + ceo);
		}
		ContentPermissionSet permissionSet = ceo.getContentPermissionSet(contentPermission.getType());
		if (log.isDebugEnabled()) {
			log.debug("Existing permission set: " + permissionSet);
		}
		if (permissionSet == null)
		{
			return;
		}
		if (permissionSet.getOwningContent().getId() == ceo.getId())
		{
			// getAllExcept with an empty exclusion list yields every permission in the set; each
			// element is taken as Object and cast back.
			for (final Object o : permissionSet.getAllExcept(Collections.EMPTY_LIST))
			{
				ContentPermission perm = (ContentPermission) o;
				if (perm.compareTo(contentPermission) == 0)
				{
					removePermission(perm);
					flushRestrictionsRemoval();
					return;
				}
			}
		}
	}

	/**
	 * Removes every permission of the given type from the page's own set and flushes once after
	 * the loop rather than after each delete. Returns without flushing when there is no set or the
	 * set belongs to other content.
	 */
	@Override
	public void removePermissions(String type, ContentEntityObject ceo)
	{
		if (log.isDebugEnabled()) {
			log.debug("Removing content permission type: " + type + " on page: " + ceo);
		}
		ContentPermissionSet permissionSet = ceo.getContentPermissionSet(type);
		if (log.isDebugEnabled()) {
			log.debug("Existing permission set: " + permissionSet);
		}
		if (permissionSet == null)
		{
			return;
		}
		if (permissionSet.getOwningContent().getId() != ceo.getId())
		{
			return;
		}

		for (final Object o : permissionSet.getAllExcept(Collections.EMPTY_LIST))
		{
			ContentPermission perm = (ContentPermission) o;
			removePermission(perm);
		}
		flushRestrictionsRemoval();
	}

	/**
	 * Groups the list by type and hands the whole map to the manager in one call, then flushes.
	 * For example, two view permissions and one edit permission give a map with two keys holding
	 * lists of sizes 2 and 1.
	 */
	@Override
	public void setContentPermissions(final List<ContentPermission> newContentPermissions, ContentEntityObject ceo)
	{
		if (log.isDebugEnabled()) {
			log.debug("Setting content permissions: " + newContentPermissions + " on page: " + ceo);
		}
		HashMap<String, Collection<ContentPermission>> permissionsMap = createPermissionsMap(newContentPermissions);
		contentPermissionManager.setContentPermissions(permissionsMap, ceo);
		flushRestrictionsRemoval();
	}

	/**
	 * Builds one list per type string, keeping input order and any duplicates; an empty input
	 * gives an empty map.
	 */
	private HashMap<String, Collection<ContentPermission>> createPermissionsMap(List<ContentPermission> newContentPermissions)
	{
		HashMap<String, Collection<ContentPermission>> permissionsMap;
		permissionsMap = new HashMap<String, Collection<ContentPermission>>();
		for (ContentPermission contentPermission : newContentPermissions)
		{
			if (!permissionsMap.containsKey(contentPermission.getType()))
			{
				permissionsMap.put(contentPermission.getType(), new ArrayList<ContentPermission>());
			}
			permissionsMap.get(contentPermission.getType()).add(contentPermission);
		}
		return permissionsMap;
	}

	private void flushRestrictionsRemoval()
	{
		entityManagerProvider.getEntityManager().flush();
	}
}
