/*
 * Holds the on/off switch for usage statistics as a "true" or "false" string in the plugin's
 * Bandana context, and keeps the most recently gathered system statistics in memory. A push
 * replaces the held map. A pop hands the map over and resets it to a fresh empty map, so each
 * non-empty batch is returned once. The migration assessment follows the same switch.
 */
package com.brineren.confluence.workflow.stats;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowStatisticsManager implements WorkflowStatisticsManager {

  private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowStatisticsManager.class);
  protected static final String STATS_BANDANA_KEY = "workflow.stats.enabled";

  protected final BandanaManager bandanaManager;
  /**
   * This map lives only in memory and starts empty, so stats are lost on restart until the next
   * push.
   */
  protected Map<String, String> systemStats;

  public DefaultWorkflowStatisticsManager(@ComponentImport BandanaManager bandanaManager) {
    this.bandanaManager = bandanaManager;
    systemStats = new HashMap<>();
  }

  @Override
  public void enableStats(boolean enable) {
    bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT, STATS_BANDANA_KEY, Boolean.valueOf(enable).toString());
  }

  @Override
  public boolean isStatsEnabled() {
    Object value = bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, STATS_BANDANA_KEY);
    if (value instanceof String) {
      // Parsing ignores case, and any string other than "true" counts as disabled.
      return Boolean.parseBoolean((String) value);
    }
    return true; // Stats are enabled by default when no value was stored
  }

  @Override
  public boolean isMigrationAssessmentEnabled() {
    return isStatsEnabled();
  }

  @Override
  public void pushSystemStats(Map<String, String> statFields) {
    // The caller's map is kept by reference, so later changes the caller makes to it show up in
    // the next pop.
    systemStats = statFields;
  }

  @Override
  public Map<String, String> popSystemStats() {
    Map<String, String> returnStats = systemStats;
    // An empty map is returned as is and stays held; only a non-empty batch is swapped out for a
    // new map.
    if (!systemStats.isEmpty()) {
      systemStats = new HashMap<>();
      if (log.isDebugEnabled()) {
        log.debug("pop workflow stats: " + returnStats);
      }
    }
    return returnStats;
  }

}
