/*
 * Keeps a space report's column layout as a map from column key to SpaceReportColumn. A layout
 * comes from one of three sources: edition defaults chosen through WorkflowsFeatureManager, a list
 * received over REST whose order gives the positions, or stored settings merged with the current
 * defaults. getRestSettings turns the map back into a list sorted by position, so position, not
 * map order, decides column order.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.restv2.model.report.RestSpaceReportColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpaceReportSettings {

    /**
     * Null after the no-argument constructor until setSettings is called; getRestSettings needs it
     * to be set.
     */
    private Map<String, SpaceReportColumn> settings;

    /**
     * Default visible columns come first and hidden ones after; getAllSettings numbers them in
     * that combined order.
     */
    private static final List<SpaceWorkflowReportColumnsEnum> WORKFLOWS_DEFAULT_VISIBLE_COLUMNS = Arrays.asList(
            SpaceWorkflowReportColumnsEnum.TITLE,
            SpaceWorkflowReportColumnsEnum.UPDATEDBY,
            SpaceWorkflowReportColumnsEnum.UPDATED,
            SpaceWorkflowReportColumnsEnum.STATE,
            SpaceWorkflowReportColumnsEnum.DUEDATE
    );

    private static final List<SpaceWorkflowReportColumnsEnum> WORKFLOWS_DEFAULT_HIDDEN_COLUMNS = Arrays.asList(
            SpaceWorkflowReportColumnsEnum.WORKFLOW,
            SpaceWorkflowReportColumnsEnum.CHANGED,
            SpaceWorkflowReportColumnsEnum.CHANGEDBY,
            SpaceWorkflowReportColumnsEnum.LASTFINALVERSION,
            SpaceWorkflowReportColumnsEnum.LASTFINALVERSIONAPPROVERS,
            SpaceWorkflowReportColumnsEnum.LASTFINALVERSIONDATE,
            SpaceWorkflowReportColumnsEnum.APPROVALS,
            SpaceWorkflowReportColumnsEnum.READACKSTATUS
    );

    /**
     * The Lite lists hold the same columns in the same order as the Workflows lists.
     */
    private static final List<SpaceWorkflowReportColumnsEnum> LITE_DEFAULT_VISIBLE_COLUMNS = Arrays.asList(
            SpaceWorkflowReportColumnsEnum.TITLE,
            SpaceWorkflowReportColumnsEnum.UPDATEDBY,
            SpaceWorkflowReportColumnsEnum.UPDATED,
            SpaceWorkflowReportColumnsEnum.STATE,
            SpaceWorkflowReportColumnsEnum.DUEDATE
    );

    private static final List<SpaceWorkflowReportColumnsEnum> LITE_DEFAULT_HIDDEN_COLUMNS = Arrays.asList(
            SpaceWorkflowReportColumnsEnum.WORKFLOW,
            SpaceWorkflowReportColumnsEnum.CHANGED,
            SpaceWorkflowReportColumnsEnum.CHANGEDBY,
            SpaceWorkflowReportColumnsEnum.LASTFINALVERSION,
            SpaceWorkflowReportColumnsEnum.LASTFINALVERSIONAPPROVERS,
            SpaceWorkflowReportColumnsEnum.LASTFINALVERSIONDATE,
            SpaceWorkflowReportColumnsEnum.APPROVALS,
            SpaceWorkflowReportColumnsEnum.READACKSTATUS
    );

    /**
     * The approvals layout shows APPROVALS by default and leaves WORKFLOW out entirely, so its two
     * lists name eleven columns against thirteen for the other layouts.
     */
    private static final List<SpaceWorkflowReportColumnsEnum> APPROVALS_DEFAULT_VISIBLE_COLUMNS = Arrays.asList(
            SpaceWorkflowReportColumnsEnum.TITLE,
            SpaceWorkflowReportColumnsEnum.UPDATEDBY,
            SpaceWorkflowReportColumnsEnum.UPDATED,
            SpaceWorkflowReportColumnsEnum.STATE,
            SpaceWorkflowReportColumnsEnum.APPROVALS
    );

    private static final List<SpaceWorkflowReportColumnsEnum> APPROVALS_DEFAULT_HIDDEN_COLUMNS = Arrays.asList(
            SpaceWorkflowReportColumnsEnum.CHANGED,
            SpaceWorkflowReportColumnsEnum.CHANGEDBY,
            SpaceWorkflowReportColumnsEnum.LASTFINALVERSION,
            SpaceWorkflowReportColumnsEnum.LASTFINALVERSIONAPPROVERS,
            SpaceWorkflowReportColumnsEnum.LASTFINALVERSIONDATE,
            SpaceWorkflowReportColumnsEnum.READACKSTATUS
    );

    public SpaceReportSettings() {

    }


    /**
     * Merges stored settings with the current defaults. Only keys present in the defaults survive,
     * a stored column keeps its own visibility and position, and a default column missing from the
     * stored map is added hidden. oldSettings must not be null.
     */
    public SpaceReportSettings(Map<String, SpaceReportColumn> oldSettings, WorkflowsFeatureManager workflowsFeatureManager) {

        final Map<String, SpaceReportColumn> newSettings = new HashMap<>();

        Map<String, SpaceReportColumn> allSettings = getAllSettings(workflowsFeatureManager);

        for (SpaceReportColumn column: allSettings.values()) {

            if (oldSettings.containsKey(column.getKey())) {
                newSettings.put(column.getKey(), oldSettings.get(column.getKey()));
            } else {
                // New columns are placed past the defaults by adding the column count. For
                // example, in the Workflows layout with thirteen distinct keys, READACKSTATUS at
                // default position 12 gets 13 + 12 = 25, so it sorts after any stored position
                // below 13.
                newSettings.put(column.getKey(), new SpaceReportColumn(column.getKey(), false, allSettings.size() + column.getPosition()));
            }
        }

        this.settings = newSettings;
    }

    /**
     * Position is the list index, so the client's order is kept. With a repeated key the later
     * entry wins and keeps its later index; for example, keys a, b, a give b at 1 and a at 2.
     */
    public SpaceReportSettings(List<RestSpaceReportColumn> restSpaceReportColumns) {

        final Map<String, SpaceReportColumn> settings = new HashMap<>();

        for (int i = 0; i < restSpaceReportColumns.size(); i++) {
            RestSpaceReportColumn restColumn = restSpaceReportColumns.get(i);
            settings.put(restColumn.key, new SpaceReportColumn(restColumn.key, restColumn.visible, i));
        }

        this.settings = settings;
    }

    public SpaceReportSettings(WorkflowsFeatureManager workflowsFeatureManager) {
        this.settings = getAllSettings(workflowsFeatureManager);
    }

    /**
     * Sorts a copy of the map values by ascending position. List.sort is stable, so columns with
     * equal positions keep the map's iteration order, which HashMap does not fix.
     */
    public List<RestSpaceReportColumn> getRestSettings() {
        final List<RestSpaceReportColumn> restSpaceReportColumns = new ArrayList<>();
        final List<SpaceReportColumn> spaceReportColumnsList = new ArrayList<>(settings.values());
        spaceReportColumnsList.sort(Comparator.comparing(SpaceReportColumn::getPosition));

        for (SpaceReportColumn storedColumn : spaceReportColumnsList) {
            restSpaceReportColumns.add(new RestSpaceReportColumn(storedColumn.getKey(), storedColumn.isVisible()));
        }

        return restSpaceReportColumns;
    }

    public Map<String, SpaceReportColumn> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, SpaceReportColumn> settings) {
        this.settings = settings;
    }

    /**
     * Builds fresh default columns for the installed edition: the Workflows app is checked before
     * Lite, and anything else gets the approvals layout. Visible columns take positions from 0
     * upward and hidden ones continue the count; for example, Workflows gives positions 0-4 to
     * visible columns and 5-12 to hidden ones.
     */
    private Map<String, SpaceReportColumn> getAllSettings(WorkflowsFeatureManager workflowsFeatureManager) {

        final Map<String, SpaceReportColumn> defaultSettings = new HashMap<>();
        final List<SpaceWorkflowReportColumnsEnum> visible;
        final List<SpaceWorkflowReportColumnsEnum> hidden;

        if (workflowsFeatureManager.isWorkflowsApp()) {
            visible = WORKFLOWS_DEFAULT_VISIBLE_COLUMNS;
            hidden = WORKFLOWS_DEFAULT_HIDDEN_COLUMNS;
        } else if (workflowsFeatureManager.isWorkflowsLiteApp()){
            visible = LITE_DEFAULT_VISIBLE_COLUMNS;
            hidden = LITE_DEFAULT_HIDDEN_COLUMNS;
        } else {
            visible = APPROVALS_DEFAULT_VISIBLE_COLUMNS;
            hidden = APPROVALS_DEFAULT_HIDDEN_COLUMNS;
        }

        int count = 0;
        for (SpaceWorkflowReportColumnsEnum visibleColumn: visible) {
            defaultSettings.put(visibleColumn.getKey(), new SpaceReportColumn(visibleColumn.getKey(), true, count));
            count++;
        }

        for (SpaceWorkflowReportColumnsEnum hiddenColumn: hidden) {
            defaultSettings.put(hiddenColumn.getKey(), new SpaceReportColumn(hiddenColumn.getKey(), false, count));
            count++;
        }



        return defaultSettings;
    }
}
