/*
 * Copies a stored app assessment record's app key and status into the model; a static utility that
 * cannot be instantiated.
 */
package com.brineren.confluence.cloud.migration.mapper.assessment;

import com.brineren.confluence.cloud.migration.entity.assessment.AppAssessmentRecord;
import com.brineren.confluence.cloud.migration.model.assessment.MigrationAppAssessmentInfo;

/**
 * Turns a stored app assessment into the model.
 */
public final class MigrationAppAssessmentMapper {

    private MigrationAppAssessmentMapper() {
    }

    /**
     * A null record throws NullPointerException.
     */
    public static MigrationAppAssessmentInfo fromRecordToModel(AppAssessmentRecord record) {
        return new MigrationAppAssessmentInfo(record.getAppKey(), record.getAssessmentStatus());
    }
}
