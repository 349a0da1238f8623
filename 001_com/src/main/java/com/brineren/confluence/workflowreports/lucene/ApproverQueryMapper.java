/*
 * Turns an ApproverQuery into a Lucene TermQuery on the field the query names, matching the
 * query's user name exactly.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.lucene.LuceneQueryMapper;
import com.brineren.confluence.workflowreports.search.ApproverQuery;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class ApproverQueryMapper implements LuceneQueryMapper<ApproverQuery>
{
    public Query convertToLuceneQuery(ApproverQuery searchQuery)
    {
        // The user name is not analyzed here, so it must equal the stored term exactly, case
        // included.
        return new TermQuery(new Term(searchQuery.getFieldName(), searchQuery.getUserName()));
    }
}
