/*
 * Reads the metadata properties stored for content in one space. findAllMetadataBySpace gets an
 * entity manager from the injected provider and runs the query text held by MetadataActivityDB,
 * binding a key pattern and the space id. Each result row becomes a MetadataRecord of entity id,
 * key and value.
 */
package com.brineren.confluence.cloud.migration.usecases.repository;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.usecases.repository.entity.MetadataActivityDB;
import com.brineren.confluence.cloud.migration.usecases.repository.entity.MetadataRecord;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Component;

@Component
public class MetadataRepositoryImpl implements MetadataRepository {
    private final EntityManagerProvider entityManagerProvider;
    /**
     * LIKE pattern in which % matches any suffix, so only keys starting with "metadata." are
     * selected.
     */
    private static final String METADATA_KEY = "metadata.%";

    public MetadataRepositoryImpl(@ComponentImport EntityManagerProvider entityManagerProvider){
        this.entityManagerProvider = entityManagerProvider;
    }

    @Override
    public List<MetadataRecord> findAllMetadataBySpace(Space space) {
        List<MetadataRecord> records = new ArrayList<>();
        EntityManager entityManager = entityManagerProvider.getEntityManager();

        TypedQuery<Tuple> query = entityManager.createQuery(MetadataActivityDB.SQL_CONTENT_METADATA, Tuple.class);
        query.setParameter("metadata_key", METADATA_KEY);
        query.setParameter("space_id", space.getId());

        List<Tuple> metadataItems = query.getResultList();

        // With no rows, the returned list is empty rather than null.
        if(null != metadataItems && !metadataItems.isEmpty()){
            metadataItems.forEach(row -> {
                // Positions follow the select order of entityId, entityKey and value; the fourth
                // column, spaceId, is not read.
                records.add(new MetadataRecord((Long) row.get(0), (String) row.get(1), (String) row.get(2)));
            });
        }
        return records;
    }
}
