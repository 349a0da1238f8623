/*
 * Lifecycle states of a migration task. Each state carries a string equal to its constant name,
 * returned by both toString and getValue.
 */
package com.brineren.confluence.cloud.migration.tasks;

public enum MigrationTaskStatus {
  NOT_RUN("NOT_RUN"),
  IN_PROGRESS("IN_PROGRESS"),
  COMPLETED("COMPLETED"),
  FAIL("FAIL");

  private final String value;

  @Override
  public String toString() {
    return value;
  }

  public String getValue() {
    return value;
  }

  MigrationTaskStatus(String value) {
    this.value = value;
  }
}
