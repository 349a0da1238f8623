/*
 * Builds a Lucene TermQuery whose field is the query's key and whose term text is its value, so
 * only exact term matches are found.
 */
package com.brineren.confluence.readack.reports.lucene;

import com.atlassian.confluence.search.v2.lucene.LuceneQueryMapper;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class HasReadAckQueryMapper implements LuceneQueryMapper<HasReadAckQuery> {

    public Query convertToLuceneQuery(HasReadAckQuery searchQuery) {
            return new TermQuery(new Term(searchQuery.getKey(), searchQuery.getValue()));		
    }
}
