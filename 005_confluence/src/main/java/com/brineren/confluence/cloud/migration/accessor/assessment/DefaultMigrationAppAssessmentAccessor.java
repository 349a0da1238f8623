/*
 * Looks up the stored assessment status for an app key in the MIG_APP_ASSESSMENT_INFO table. It
 * returns null when the table is missing or has no row for that key. getAppAssessment guards the
 * read with the inherited table-existence check. The private fetch then builds a single-column
 * select filtered on appkey and runs it as a native query.
 */
package com.brineren.confluence.cloud.migration.accessor.assessment;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.core.util.PairType;
import com.brineren.confluence.cloud.migration.accessor.DefaultCloudMigrationAccessor;
import com.brineren.confluence.cloud.migration.entity.assessment.AppAssessmentRecord;
import com.brineren.confluence.util.db.DataBaseNameUtil;
import com.brineren.confluence.util.db.SqlQueryBuilder;

import java.util.List;
import java.util.function.UnaryOperator;

import javax.persistence.Query;

public class DefaultMigrationAppAssessmentAccessor extends DefaultCloudMigrationAccessor implements MigrationAppAssessmentAccessor {

    public DefaultMigrationAppAssessmentAccessor(EntityManagerProvider entityManagerProvider) {
        super(entityManagerProvider);
    }


    @Override
    public AppAssessmentRecord getAppAssessment(String appKey) {
        // Checking first keeps the native select from running against a table that does not exist
        // in this database.
        if (isEntityAvailable("MIG_APP_ASSESSMENT_INFO")) {
            return fetchAppAssessmentRecord(appKey);
        }
        return null;
    }

    private AppAssessmentRecord fetchAppAssessmentRecord(String appKey) {
        AppAssessmentRecord appAssessmentRecord = null;
        SqlQueryBuilder sqlQueryBuilder = new SqlQueryBuilder.Builder(DataBaseNameUtil.getDatabaseName(entityManagerProvider), UnaryOperator.identity())
                .addTable("MIG_APP_ASSESSMENT_INFO")
                .addField("assessmentstatus")
                .withFilter(new PairType("appkey", appKey))
                .build();

        String selectQuery = sqlQueryBuilder.selectQuery();

        final Query query = entityManagerProvider.getEntityManager().createNativeQuery(selectQuery);
        final List<String> result = query.getResultList();


        if (result != null && !result.isEmpty()) {
            // Only the first row's status is used if several rows share the key.
            appAssessmentRecord = new AppAssessmentRecord(appKey, result.get(0));
        }

        return appAssessmentRecord;
    }
}
