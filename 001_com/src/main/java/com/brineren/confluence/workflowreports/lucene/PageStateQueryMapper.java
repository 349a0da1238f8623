/*
 * Maps a PageStateQuery to a TermQuery whose value is the state name's String.hashCode written in
 * lowercase hexadecimal.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.lucene.LuceneQueryMapper;
import com.brineren.confluence.workflowreports.search.PageStateQuery;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class PageStateQueryMapper implements LuceneQueryMapper<PageStateQuery>
{
    public Query convertToLuceneQuery(PageStateQuery searchQuery) {
        // For the name "ab" the hash is 3105, so the term is "c21"; a negative hash gives eight
        // hex digits. Names with equal hashes, such as "Aa" and "BB", produce the same term.
        return new TermQuery(new Term(searchQuery.getKey(), Integer.toHexString(searchQuery.getStateName().hashCode())));
    }
}
