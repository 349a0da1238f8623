/*
 * Declares activity queries over content, taking either page ids or space keys together with a
 * DocumentActivityQuery; both return a DocumentActivityResult and may throw WorkflowException.
 */
package com.brineren.workflow;

import com.brineren.workflow.model.document.activity.DocumentActivityQuery;
import com.brineren.workflow.model.document.activity.DocumentActivityResult;

import java.util.List;

public interface DocumentActivityService {

    DocumentActivityResult getPagesActivity (List<Long> pageIds, DocumentActivityQuery query) throws WorkflowException;

    DocumentActivityResult getSpacesActivity (List<String> spaceKeys, DocumentActivityQuery query) throws WorkflowException;

}
