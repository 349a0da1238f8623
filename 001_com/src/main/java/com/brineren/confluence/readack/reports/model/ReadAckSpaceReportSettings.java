/*
 * Gives the read acknowledgement space report its default column layout: title, status, due date
 * and readers, all visible and in that order.
 */
package com.brineren.confluence.readack.reports.model;

import com.brineren.confluence.workflowreports.model.SpaceReadAckReportColumnsEnum;
import com.brineren.confluence.workflowreports.model.SpaceReportColumn;
import com.brineren.confluence.workflowreports.model.SpaceReportSettings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadAckSpaceReportSettings extends SpaceReportSettings{

    /**
     * The list order sets the display position of each default column.
     */
    private static final List<SpaceReadAckReportColumnsEnum> READACK_DEFAULT_VISIBLE_COLUMNS = Arrays.asList(SpaceReadAckReportColumnsEnum.TITLE, SpaceReadAckReportColumnsEnum.READACKSTATUS, SpaceReadAckReportColumnsEnum.READACKDUEDATE, SpaceReadAckReportColumnsEnum.READACKREADERS);

    public ReadAckSpaceReportSettings() {
        Map<String, SpaceReportColumn> defaultSettings = new HashMap<>();
        // Counts up through the list, so positions run from 0 for the title to 3 for the readers
        // column.
        int count = 0;
        for (SpaceReadAckReportColumnsEnum visibleColumn : READACK_DEFAULT_VISIBLE_COLUMNS) {
            // Columns are keyed by the enum's key; a duplicate key in the list would replace the
            // earlier entry.
            defaultSettings.put(visibleColumn.getKey(), new SpaceReportColumn(visibleColumn.getKey(), true, count));
            count++;
        }

        // Replaces whatever settings the parent class held with these four default columns.
        setSettings(defaultSettings);
    }

}
