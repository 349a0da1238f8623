/*
 * Turns an ApprovalAssigneeQuery into a Lucene TermQuery on the field the query names, matching
 * the query's user name exactly.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.lucene.LuceneQueryMapper;
import com.brineren.confluence.workflowreports.search.ApprovalAssigneeQuery;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class ApprovalAssigneeQueryMapper implements LuceneQueryMapper<ApprovalAssigneeQuery>
{
    public Query convertToLuceneQuery(ApprovalAssigneeQuery searchQuery)
    {
        // A TermQuery is not analyzed, so the user name must equal the indexed term character for
        // character, including case.
        return new TermQuery(new Term(searchQuery.getFieldName(), searchQuery.getUserName()));
    }
}
