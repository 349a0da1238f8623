/*
 * Declares one lookup that returns content entities matching a map of string filters.
 */
package com.brineren.workflow;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.List;
import java.util.Map;

public interface ContentReportingService {

    List<ContentEntityObject> findContent(Map<String,String> filters);

}
