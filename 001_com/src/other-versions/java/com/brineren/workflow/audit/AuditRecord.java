package com.brineren.workflow.audit;

import java.util.Date;
import java.util.Map;

/**
 * A workflow audit record
 *
 * @deprecated
 */
@Deprecated
public interface AuditRecord
{

    /**
     * gets date
     * @return date
     */
    Date getDate();
    /**
     * gets space key
     * @return space key
     */
    String getSpaceKey();

    /**
     * gets user id
     * @return user id
     */
    String getUserId();
    /**
     * The workflow event type of the record.
     * @return the event type
     */
    String getEventType();

    /**
     * gets value
     * @return value
     */
    String getValue();
    /**
     * gets old values
     * @return old values
     */
    Map<String, String> getOldValues();
    /**
     * gets new values
     * @return new values
     */
    Map<String, String> getNewValues();
}
