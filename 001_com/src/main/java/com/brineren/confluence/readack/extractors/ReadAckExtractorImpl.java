/*
 * Writes read-acknowledgement fields into the search index for pages, and counts those fields back
 * out of the index. extractFields adds no text. For a page whose workflows include a read-ack
 * step, it tags the page ID. If that page's read-ack config also loads, it adds the status, a true
 * flag and a second page-ID tag. The two count methods open the Lucene reader and walk the
 * distinct terms of one of those ID fields, stopping at a cap the caller gives.
 */
package com.brineren.confluence.readack.extractors;

import com.atlassian.bonnie.ILuceneConnection;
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
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;

/**
 * The main extractor for ReadAck workflows.
 */

public class ReadAckExtractorImpl implements ReadAckExtractor, Extractor2 {
    private static final Logger log = Logger.getLogger(ReadAckExtractor.class);

    private final ReadAckConfigManager readAckConfigManager;
    private final ILuceneConnection luceneConnection;
    private final WorkflowAccessor workflowAccessor;

    public ReadAckExtractorImpl(ReadAckConfigManager readAckConfigManager, ILuceneConnection luceneConnection, WorkflowAccessor workflowAccessor) {
        this.readAckConfigManager = readAckConfigManager;
        this.luceneConnection = luceneConnection;
        this.workflowAccessor = workflowAccessor;
    }

    @Override
    public StringBuilder extractText(Object o) {
        // Adds no body text; everything this extractor indexes goes through extractFields.
        return new StringBuilder();
    }

    @Override
    public Collection<FieldDescriptor> extractFields(Object o) {
        // Anything that is not a page yields null rather than an empty list.
        if (!(o instanceof AbstractPage)) {
            return null;
        }
        AbstractPage abstractPage = (AbstractPage) o;
        ArrayList<FieldDescriptor> fieldList = new ArrayList<>();
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(abstractPage);
        // All three checks must pass: a workflows object, at least one workflow, and a read-ack
        // step. Otherwise an empty list is returned.
        if (pageWorkflows != null && pageWorkflows.getWorkflows().size() > 0 && pageWorkflows.getReadAck() != null) {
            //Marks pages whose workflow has a readack
            fieldList.add(new FieldDescriptor(PAGE_WORKFLOW_HASREADACK, abstractPage.getIdAsString(), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));

            ReadAckConfig readAckConfig = null;
            // A failed config load is only logged and leaves the config null, so the page keeps
            // just the workflow tag instead of failing the whole extraction.
            try {
                readAckConfig = readAckConfigManager.loadReadAckConfig(abstractPage);
            } catch (ReadAckException e) {
                log.error(e.getMessage());
            }
            if (readAckConfig != null) {
                fieldList.add(new FieldDescriptor(READACK_STATUS, readAckConfig.status.toString(), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                fieldList.add(new FieldDescriptor(HASREADACK, "true", FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                fieldList.add(new FieldDescriptor(PAGE_HASREADACK, abstractPage.getIdAsString(), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
            }
        }
        return fieldList;
    }


    @Override
    public int getNumberOfPagesWithReadAck(int maxValue) {
        // Counts distinct page IDs under PAGE_HASREADACK, capped at maxValue.
        return countOnFieldName(PAGE_HASREADACK, Objects::nonNull, maxValue);
    }

    @Override
    public int getNumberOfWorkflowsWithReadAck(int maxValue) {
        return countOnFieldName(PAGE_WORKFLOW_HASREADACK, Objects::nonNull, maxValue);
    }


    /**
     * Counts distinct terms of fieldName across the whole index, not documents; with a cap of 5
     * and 8 terms present it returns 5. A missing field, or any exception, gives 0.
     */
    private int countOnFieldName(String fieldName, Predicate pred, int maxResults) {
        return (Integer) luceneConnection.withReader((indexReader) -> {
            try {
                int i = 0;
                Fields mf = MultiFields.getFields(indexReader);
                if (mf != null) {
                    Terms terms = mf.terms(fieldName);
                    if (terms != null) {
                        TermsEnum it = terms.iterator(null);
                        // it.next() returns null once the terms run out, which ends the loop.
                        // next() runs before the cap test, so one more term is read when i reaches
                        // the limit.
                        while (pred.test(it.next()) && i < maxResults) {
                            i++;
                        }
                    }
                }
                return i;
            } catch (Exception e) {
                log.error("Error counting over field name: " + fieldName, e);
                return 0;
            }
        });
    }
}
