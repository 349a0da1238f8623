/*
 * Turns a TaskAssigneeQuery into a Lucene TermQuery on the field the query names, matching its
 * user name exactly.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.lucene.LuceneQueryMapper;
import com.brineren.confluence.workflowreports.search.TaskAssigneeQuery;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class TaskAssigneeQueryMapper implements LuceneQueryMapper<TaskAssigneeQuery> {
    @Override
    public Query convertToLuceneQuery(TaskAssigneeQuery searchQuery) {
        // The user name goes in unanalyzed, so it must equal the indexed term character for
        // character, case included.
        return new TermQuery(new Term(searchQuery.getFieldName(), searchQuery.getUserName()));
    }
}
