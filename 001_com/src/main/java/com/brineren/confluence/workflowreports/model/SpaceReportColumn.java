/*
 * Stores one report column's key, its visibility and its sort position. The no-argument
 * constructor leaves key null, visible false and position 0.
 */
package com.brineren.confluence.workflowreports.model;

public class SpaceReportColumn {
    private String key;
    private boolean visible;
    private int position;

    public SpaceReportColumn (String key, boolean visible, int position) {
        this.key = key;
        this.visible = visible;
        this.position = position;
    }
    public SpaceReportColumn() {}

    public String getKey() {
        return key;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getPosition() {
        return position;
    }
}
