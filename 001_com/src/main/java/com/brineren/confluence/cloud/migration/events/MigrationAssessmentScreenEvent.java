package com.brineren.confluence.cloud.migration.events;

/**
 * Published when an administrator opens the migration assessment screen.
 */
public class MigrationAssessmentScreenEvent {
}
