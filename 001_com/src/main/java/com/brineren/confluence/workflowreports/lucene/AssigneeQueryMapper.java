/*
 * Turns an AssigneeQuery into a Lucene TermQuery on the field the query names, matching its user
 * name exactly.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.lucene.LuceneQueryMapper;
import com.brineren.confluence.workflowreports.search.AssigneeQuery;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class AssigneeQueryMapper implements LuceneQueryMapper<AssigneeQuery> {
    @Override
    public Query convertToLuceneQuery(AssigneeQuery searchQuery) {
        // No analysis is applied, so a user name differing only in case from the indexed term
        // finds nothing.
        return new TermQuery(new Term(searchQuery.getFieldName(), searchQuery.getUserName()));
    }
}
