/*
 * Base accessor that checks whether a named table exists. It builds a database-specific existence
 * query with SqlQueryBuilder and runs it as a native query through the JPA entity manager.
 * Subclasses call isEntityAvailable before querying their own tables.
 */
package com.brineren.confluence.cloud.migration.accessor;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.brineren.confluence.util.db.DataBaseNameUtil;
import com.brineren.confluence.util.db.SqlQueryBuilder;

import java.util.List;
import java.util.function.UnaryOperator;

import javax.persistence.Query;

public class DefaultCloudMigrationAccessor {
    public final EntityManagerProvider entityManagerProvider;

    public DefaultCloudMigrationAccessor(EntityManagerProvider entityManagerProvider){
        this.entityManagerProvider = entityManagerProvider;
    }

    public boolean isEntityAvailable(String table) {
        final String result = makeSearch(table);
        // The match is a case-insensitive substring test on the first returned row, so a returned
        // name that merely contains the table name also counts. A null result means the table is
        // absent.
        return (result != null) && result.toLowerCase().contains(table.toLowerCase());
    }

    private String makeSearch(String table) {
        SqlQueryBuilder sqlQueryBuilder = new SqlQueryBuilder.Builder(DataBaseNameUtil.getDatabaseName(entityManagerProvider), UnaryOperator.identity())
                .addTable(table)
                .build();

        String selectQuery = sqlQueryBuilder.existTableQuery();
        final Query query = entityManagerProvider.getEntityManager().createNativeQuery(selectQuery);
        final List<String> result = query.getResultList();
        if(result != null && !result.isEmpty()){
            return result.get(0);
        }
        return null;
    }
}
