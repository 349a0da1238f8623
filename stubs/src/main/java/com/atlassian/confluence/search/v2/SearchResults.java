// Stand-in for the host type com.atlassian.confluence.search.v2.SearchResults: the window of results asked for and
// how many matched in all.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Iterator;
import java.util.List;

public class SearchResults implements Iterable<SearchResult> {
    private final List<?> results;
    private final int unfilteredResultsCount;

    /** Reads a stored index field of a hit (the hit, the field name); null when the hits have no fields. */
    private final java.util.function.BiFunction<Object, String, String> fieldReader;

    public SearchResults(List<?> results, int unfilteredResultsCount, java.util.function.BiFunction<Object, String, String> fieldReader) {
        this.results = results;
        this.unfilteredResultsCount = unfilteredResultsCount;
        this.fieldReader = fieldReader;
    }

    public int getUnfilteredResultsCount() { return unfilteredResultsCount; }

    public int size() { return results.size(); }

    /** The hits as a list. */
    public java.util.List<SearchResult> getAll() {
        java.util.List<SearchResult> all = new java.util.ArrayList<>();
        iterator().forEachRemaining(all::add);
        return all;
    }

    /** The hits; the handle of a content hit is "<class name>-<id>". */
    @Override
    public Iterator<SearchResult> iterator() {
        Iterator<?> it = results.iterator();
        return new Iterator<SearchResult>() {
            public boolean hasNext() { return it.hasNext(); }

            public SearchResult next() {
                Object hit = it.next();
                return new SearchResult() {
                    public Object getHandle() {
                        return hit instanceof ContentEntityObject ? hit.getClass().getName() + "-" + ((ContentEntityObject) hit).getId() : hit;
                    }

                    public String getDisplayTitle() {
                        return hit instanceof ContentEntityObject ? ((ContentEntityObject) hit).getTitle() : String.valueOf(hit);
                    }

                    public String getType() {
                        return hit instanceof ContentEntityObject ? ((ContentEntityObject) hit).getType() : null;
                    }

                    public String getField(String fieldName) {
                        return fieldReader == null ? null : fieldReader.apply(hit, fieldName);
                    }
                };
            }
        };
    }
}
