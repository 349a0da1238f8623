/*
 * Maps a TasksStatusQuery to a TermQuery on the filter's field, matching only documents where that
 * field holds the literal "true".
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.lucene.LuceneQueryMapper;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class TaskStatusQueryMapper implements LuceneQueryMapper<TasksStatusQuery> {
    @Override
    public Query convertToLuceneQuery(TasksStatusQuery searchQuery) {
        return new TermQuery(new Term(searchQuery.getFilterName(), "true"));
    }
}
