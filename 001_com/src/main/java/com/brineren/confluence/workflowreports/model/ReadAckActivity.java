/*
 * Records a read-acknowledgement event as an activity. The username and a Date built from the
 * millisecond timestamp go to the parent Activity, while status and version are kept here. It
 * exposes no attributes and an empty activity id.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.states.model.Activity;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class ReadAckActivity extends Activity
{
    Integer version;
    ReadAckStatusType.PageStatusType status;

    public ReadAckActivity(ReadAckStatusType.PageStatusType status, Long timestamp, String workflowsUsername, Integer version)
    {
        // timestamp is unboxed for new Date, so a null timestamp throws NullPointerException here.
        super(workflowsUsername, new Date(timestamp));
        this.status = status;
        this.version = version;
    }

    @Override
    public Map<String, String> getAttributes()
    {
        return Collections.EMPTY_MAP;
    }

    @Override
    public String getActivityKey()
    {
        return "read-ack";
    }

    @Override
    public String getActivityId()
    {
        return "";
    }

    public ReadAckStatusType.PageStatusType getStatus()
    {
        return status;
    }

    public Integer getVersion()
    {
        return version;
    }

}
