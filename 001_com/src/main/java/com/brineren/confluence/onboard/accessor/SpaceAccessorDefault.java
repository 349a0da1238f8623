/*
 * Searches Confluence spaces by part of their name with a JPA query on the entity manager from the
 * injected provider. It returns up to 25 current spaces as SpaceEntry objects. The one method
 * builds the query, binds a wildcard pattern and maps each result tuple to a builder-made entry.
 * Nothing but the provider is kept between calls.
 */
package com.brineren.confluence.onboard.accessor;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.brineren.confluence.onboard.accessor.model.SpaceEntry;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Component;

@Component
public class SpaceAccessorDefault implements SpaceAccessor {

    private final EntityManagerProvider entityManagerProvider;

    public SpaceAccessorDefault(EntityManagerProvider entityManagerProvider) {
        this.entityManagerProvider = entityManagerProvider;
    }

    @Override
    public List<SpaceEntry> getAvailableSpacesByName(String spacename) {
        // Matches only spaces whose status is CURRENT and whose lower-cased name contains the
        // term. For example, Team becomes the pattern %team% and matches a space named Dev Team
        // Space. A null term becomes the text null through String.valueOf.
        String SPACE_QUERY = "select space.key as key, space.name as name, space.id as id from Space space " +
                "where lower(space.name) like :name and space.spaceStatus = 'CURRENT'";

        // The query compares against the lower-cased space name, so the search term is lower-cased as well
        TypedQuery<Tuple> query = entityManagerProvider
                .getEntityManager()
                .createQuery(SPACE_QUERY, Tuple.class)
                .setParameter("name", "%" + String.valueOf(spacename).toLowerCase() + "%")
                .setMaxResults(25);
        // Each tuple is read by the aliases key, name and id from the query, so renaming an alias
        // or changing a column's type there breaks these casts at run time.
        return query
                .getResultList()
                .stream()
                .map(queryRecord -> SpaceEntry
                        .builder()
                        .key((String) queryRecord.get("key"))
                        .name((String) queryRecord.get("name"))
                        .id((Long) queryRecord.get("id"))
                        .build())
                .collect(Collectors.toList());
    }
}
