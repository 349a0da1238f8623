/*
 * Reads the metadata properties of one space's content through the JPA entity manager, running
 * MetadataActivityDB's JPQL query and turning each result row into a MetadataRecord.
 */
package com.brineren.confluence.cloud.migration.usecases.repository;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.usecases.repository.entity.MetadataActivityDB;
import com.brineren.confluence.cloud.migration.usecases.repository.entity.MetadataRecord;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Component;

@Component
public class MetadataRepositoryImpl implements MetadataRepository {
    private final EntityManagerProvider entityManagerProvider;

    private static final String METADATA_KEY = "metadata.%";


    public MetadataRepositoryImpl(@ComponentImport EntityManagerProvider entityManagerProvider) {
        this.entityManagerProvider = entityManagerProvider;
    }
    @Override
    public List<MetadataRecord> findAllMetadataBySpace(Space space) {
        List<MetadataRecord> records = new ArrayList<>();
        // An EntityManager is fetched from the provider on every call, and the query names
        // entities rather than tables.
        TypedQuery<Tuple> query = this.entityManagerProvider.getEntityManager().createQuery(MetadataActivityDB.SQL_CONTENT_METADATA, Tuple.class);
        // "metadata.%" matches every key beginning with "metadata.", such as "metadata.owner"; the
        // query itself still drops "metadata.awpState".
        query.setParameter("metadata_key", METADATA_KEY);
        query.setParameter("space_id", space.getId());
        List<Tuple> metadataItems = query.getResultList();
        // Tuple positions follow the select order: entityId, key, string value; the fourth column,
        // spaceId, is not copied. With no rows, the result is an empty list.
        if (metadataItems != null && !metadataItems.isEmpty()) {
            metadataItems.forEach(
                    row -> records.add(new MetadataRecord((Long) row.get(0), (String) row.get(1), (String) row.get(2)))
            );
        }
        return records;
    }

}
