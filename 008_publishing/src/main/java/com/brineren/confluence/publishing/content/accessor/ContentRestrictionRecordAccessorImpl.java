/*
 * Reads restriction data for current pages in a set of spaces, matched by space key, through HQL
 * queries run on the EntityManager from EntityManagerProvider. Each public method pairs a query
 * string with a private mapper. Direct restrictions become one record per permission entry,
 * carrying the user or group. Inherited restrictions become records flagged as inherited that
 * carry only the page id, title and space key.
 */
package com.brineren.confluence.publishing.content.accessor;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.security.ContentPermission;
import com.brineren.confluence.publishing.content.entity.ContentRestrictionRecord;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

public class ContentRestrictionRecordAccessorImpl implements ContentRestrictionRecordAccessor
{
	private final EntityManagerProvider entityManagerProvider;

	public ContentRestrictionRecordAccessorImpl(EntityManagerProvider entityManagerProvider)
	{
		this.entityManagerProvider = entityManagerProvider;
	}

	@Override
	public List<ContentRestrictionRecord> findAllContentRestrictions(List<String> spaceKeys)
	{
		// Returns one row per permission in each restricting set, so a page restricted to two
		// users and one group yields three records; pages without a parent are left out.
		return getPageRestrictionRecords( "select page.id as contentId, page.title as title, space.key as key, permissionSet.type as type, permission as permission "
				+ "from Space space, Page page, ContentPermissionSet permissionSet, ContentPermission permission "
				+ "where page.space.id = space.id "
				+ "and page.id = permissionSet.owningContent.id "
				+ "and permissionSet.id = permission.owningSet.id "
				+ "and page.parent is not null "
				+ "and page.contentStatus = 'current' "
				+ "and space.key in (:spacekeys)", spaceKeys);
	}

	@Override
	public List<ContentRestrictionRecord> findAllContentInheritedRestrictions( List<String> spaceKeys )
	{
		// The join over page.ancestors yields a row for each ancestor that owns a permission set
		// in the same space, so a page below two restricted pages appears twice; the page's own
		// permissions are not part of the test.
		return getPageInheritedRestrictionWorkflowRecords( "select page.id as contentId, page.title as title, space.key as key "
				+ "from Space space, Page page join page.ancestors as ancestor "
				+ "where page.space.id = space.id "
				+ "and page.contentStatus = 'current' "
				+ "and ancestor.id in (Select p.id from Page p, ContentPermissionSet permissionSet, ContentPermission permission "
				+ "where p.id = permissionSet.owningContent.id "
				+ "and permissionSet.id = permission.owningSet.id "
				+ "and p.space.id = space.id) "
				+ "and space.key in (:spacekeys) ", spaceKeys);
	}

	private List<ContentRestrictionRecord> getPageRestrictionRecords(String hql, List<String> spaceKeys)
	{
		TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(hql, Tuple.class);
		query.setParameter("spacekeys", spaceKeys);

		// Columns are read by the select aliases; the permission column is the whole
		// ContentPermission entity, username stays null when it has no user subject, and groupName
		// is copied as returned.
		return query.getResultList().stream()
				.map(queryRecord -> ContentRestrictionRecord.builder()
						.contentId((Long) queryRecord.get("contentId"))
						.title((String) queryRecord.get("title"))
						.spaceKey((String) queryRecord.get("key"))
						.permissionType( ( (String) queryRecord.get("type") ))
						.username( ( (ContentPermission) queryRecord.get("permission") )
								.getUserSubject() == null ? null : ((ContentPermission) queryRecord.get("permission") )
								.getUserSubject().getName())
						.groupName( ( (ContentPermission) queryRecord.get("permission") )
								.getGroupName() )
						.inheritedRestrictions(false)
						.build()).collect(Collectors.toList());
	}

	private List<ContentRestrictionRecord> getPageInheritedRestrictionWorkflowRecords(String hql, List<String> spaceKeys)
	{
		TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(hql, Tuple.class);
		query.setParameter("spacekeys", spaceKeys);

		// Only the contentId, title and key aliases exist in this query; type, username and group
		// stay unset and inheritedRestrictions is true.
		return query.getResultList().stream()
				.map(queryRecord -> ContentRestrictionRecord.builder()
						.contentId((Long) queryRecord.get("contentId"))
						.title((String) queryRecord.get("title"))
						.spaceKey((String) queryRecord.get("key"))
						.inheritedRestrictions(true)
						.build()).collect(Collectors.toList());
	}
}
