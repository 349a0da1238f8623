/*
 * Adds read-acknowledgement fields to the search index entries of pages. extractText adds no text,
 * and extractFields returns null for anything that is not an AbstractPage. For a page with at
 * least one workflow and a read ack, it first adds a page-id marker field, then loads the read-ack
 * config. If the config loads, it adds the status, a "true" flag, a second page-id field and at
 * most one standalone marker. Exceptions inside the main block are logged, and the list built so
 * far is returned.
 */
package com.brineren.confluence.readack.extractors;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.model.ReadAckConfig;
import com.brineren.confluence.readack.service.ReadAckConfigManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReadAckExtractor implements Extractor2 {

  private static final Logger log = LoggerFactory.getLogger(ReadAckExtractor.class);

  private final ReadAckConfigManager readAckConfigManager;
  private final WorkflowAccessor workflowAccessor;

  public ReadAckExtractor(ReadAckConfigManager readAckConfigManager, WorkflowAccessor workflowAccessor)
  {
      this.readAckConfigManager = readAckConfigManager;
      this.workflowAccessor = workflowAccessor;
  }

  @Override
  public StringBuilder extractText(final Object searchable) {
    // Returns an empty builder, so this extractor contributes no free text to the index.
    return new StringBuilder();
  }

  @Override
  public Collection<FieldDescriptor> extractFields(final Object searchable) {
      if(!(searchable instanceof AbstractPage))
          return null;

      final AbstractPage abstractPage = (AbstractPage)searchable;
      final ArrayList<FieldDescriptor> fieldList = new ArrayList<>();
      // Called outside the try block, so an exception thrown while fetching the workflows is not
      // logged here and reaches the indexer.
      PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(abstractPage);
      try {
          // All three conditions must hold. A null holder, an empty workflow list or a missing
          // read ack leaves the returned list empty.
          if (pageWorkflows != null && pageWorkflows.getWorkflows().size() > 0 && pageWorkflows.getReadAck() != null) {
              ReadAckConfig readAck = null;
              // Added before the config is loaded, so a page whose config fails to load still gets
              // this field.
              fieldList.add(new FieldDescriptor("pageworkflowhasreadack", abstractPage.getIdAsString(), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));

              try {
                  readAck = readAckConfigManager.loadReadAckConfig(abstractPage);
              } catch (ReadAckException e) {
                  // Only the message is logged. Indexing continues with readAck still null, so
                  // none of the config-based fields are added.
                  log.error(e.getMessage());
              }
              if (readAck != null) {
                  fieldList.add(new FieldDescriptor("readAckStatus", readAck.status.toString(), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                  fieldList.add(new FieldDescriptor("hasreadack", "true", FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                  fieldList.add(new FieldDescriptor("pagehasreadack", abstractPage.getIdAsString(), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));

                  // The two markers exclude each other: the page-level one wins, and the space-key
                  // marker is added only when the page-level check is false.
                  if (pageWorkflows.isPageReadConfirmation()) {
                      fieldList.add(new FieldDescriptor("pageHasStandaloneReadAck", abstractPage.getIdAsString(), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                  } else if (pageWorkflows.isStandAloneReadAck()) {
                      //only index it is this page has not previously had a standalone read confirmation
                      fieldList.add(new FieldDescriptor("spaceHasStandaloneReadAck", abstractPage.getSpaceKey(), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                  }
              }
          }
      }catch(Exception ex){
          // Logs the full stack trace as text. Fields added before the failure stay in the
          // returned list, so a partial set can still be indexed.
          log.error("Error extracting fields: " + ExceptionUtils.getStackTrace(ex));
      }
      return fieldList;
  }
}
