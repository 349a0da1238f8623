/*
 * Contract for fetching an app's migration assessment record by its app key.
 */
package com.brineren.confluence.cloud.migration.accessor.assessment;

import com.brineren.confluence.cloud.migration.entity.assessment.AppAssessmentRecord;

public interface MigrationAppAssessmentAccessor {

    AppAssessmentRecord getAppAssessment(String appKey);
}
