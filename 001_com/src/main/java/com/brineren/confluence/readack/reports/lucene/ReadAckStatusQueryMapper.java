/*
 * Turns a ReadAckStatusQuery into a Lucene TermQuery on its getFieldName field, with the status as
 * the term text, so only exact, whole-value status matches are found.
 */
package com.brineren.confluence.readack.reports.lucene;

import com.atlassian.confluence.search.v2.lucene.LuceneQueryMapper;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class ReadAckStatusQueryMapper implements LuceneQueryMapper<ReadAckStatusQuery> {

    public Query convertToLuceneQuery(ReadAckStatusQuery searchQuery) {
            return new TermQuery(new Term(searchQuery.getFieldName(), searchQuery.getStatus()));		
    }
}
