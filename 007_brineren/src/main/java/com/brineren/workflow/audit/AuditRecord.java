package com.brineren.workflow.audit;

import java.util.Date;
import java.util.Map;

/**
 * 
 * converted to WorkflowAuditRecord
 * 
 */
@Deprecated
public interface AuditRecord {

    Date getDate();

    String getSpaceKey();

    String getContentTitle();

    String getUserId();

    /**
     * The converter uses this to choose the summary message key and the associated object type, by
     * exact and substring matches.
     */
    String getEventType();

    String getValue();

    /**
     * 
     * @return old values of the workflow object that has been changed
     * */
    Map<String, String> getOldValues();

    /**
     * 
     * @return new values of the workflow object that has been changed
     * */
    Map<String, String> getNewValues();

}
