/*
 * Names the columns of a space read-acknowledgement report, each tied to a text key. parse finds a
 * column by exact, case-sensitive key match and returns null for an unknown or null key.
 */
package com.brineren.confluence.workflowreports.model;

public enum SpaceReadAckReportColumnsEnum
{
    TITLE ("title"),
    READACKSTATUS ("readAckStatus"),
    READACKDUEDATE ("readAckDueDate"),
    READACKREADERS ("readAckReaders");

    private final String key;

    SpaceReadAckReportColumnsEnum(String key)
    {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
    
    public static SpaceReadAckReportColumnsEnum parse(String val)
    {
        for(SpaceReadAckReportColumnsEnum col : SpaceReadAckReportColumnsEnum.values()) {
            if(col.key.equals(val)) {
                return col;
            }
        }
        return null;
    }
}
