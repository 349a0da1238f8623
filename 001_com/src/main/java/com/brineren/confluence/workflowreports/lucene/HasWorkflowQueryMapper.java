/*
 * Maps a HasWorkflowQuery to a TermQuery whose field is the query's key and whose value is its
 * string, unchanged.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.lucene.LuceneQueryMapper;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class HasWorkflowQueryMapper implements LuceneQueryMapper<HasWorkflowQuery> {

    @Override
    public Query convertToLuceneQuery(HasWorkflowQuery searchQuery) {
        // A null value from the query is passed straight into the Term.
        return new TermQuery(new Term(searchQuery.getKey(), searchQuery.getValue()));
    }
}
