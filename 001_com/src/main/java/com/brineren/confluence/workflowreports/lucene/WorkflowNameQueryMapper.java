/*
 * Maps a WorkflowNameQuery to a TermQuery whose value is the workflow name's String.hashCode in
 * lowercase hexadecimal.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.lucene.LuceneQueryMapper;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class WorkflowNameQueryMapper implements LuceneQueryMapper<WorkflowNameQuery> {

    @Override
    public Query convertToLuceneQuery(WorkflowNameQuery searchQuery) {
        // For the name "ab" the term is "c21" (hash 3105). A null name throws here, and names with
        // equal hashes match the same term.
        return new TermQuery(new Term(searchQuery.getKey(), Integer.toHexString(searchQuery.getWorkflowName().hashCode())));
    }
}
