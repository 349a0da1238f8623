package com.brineren.confluence.workflow.stats;

import java.util.Map;

public interface WorkflowStatisticsManager {

  /**
   * Sets whether or not to store statistics.
   *
   * @param enable - True will enable storing of these statistics. False will not.
   */
  void enableStats(boolean enable);

  /**
   * @return Is the setting to store statistics enabled?
   */
  boolean isStatsEnabled();

  /**
   * Whether the data of the cloud migration assessment is kept: it is gathered with the usage statistics.
   */
  boolean isMigrationAssessmentEnabled();

  /**
   * Replaces the held stats with this map.
   */
  void pushSystemStats(Map<String, String> systemStats);

  /**
   * Returns the held stats and clears them when they are non-empty.
   */
  Map<String, String> popSystemStats();

}
