// Stand-in for the host type com.atlassian.confluence.search.v2.SearchManager: runs a search over the current content
// of the in-memory site (latest versions). Plug-in queries expand into the built-in ones; a built-in query is answered
// from the content's index fields (see fieldValues). Sort orders by the field's value.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.FieldExistsQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;
import standin.HostService;
import standin.Site;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@HostService({"searchManager"})
public class SearchManager {
    private static final Pattern WIKI_MACRO = Pattern.compile("\\{([\\w-]+)[:}]");
    private static final Pattern STORAGE_MACRO = Pattern.compile("<ac:(?:structured-)?macro[^>]*\\bac:name=\"([^\"]+)\"");

    private final Site site;
    /** The plug-ins' index extractors (<extractor2> modules); their fields are index fields of every content. */
    private final List<com.atlassian.confluence.plugins.index.api.Extractor2> extractors = new java.util.concurrent.CopyOnWriteArrayList<>();

    public SearchManager(Site site) { this.site = site; }

    /** Adds a plug-in's index extractor (the host does this for each <extractor2> module). */
    public void addExtractor(com.atlassian.confluence.plugins.index.api.Extractor2 extractor) { extractors.add(extractor); }

    /** Runs the index extractors on the content, as indexing it does (the search itself reads the live content). */
    public void extract(com.atlassian.confluence.core.ContentEntityObject content) {
        for (com.atlassian.confluence.plugins.index.api.Extractor2 extractor : extractors) {
            try {
                extractor.extractFields(content);
            } catch (RuntimeException e) {
                org.slf4j.LoggerFactory.getLogger(SearchManager.class).warn("Index extractor {} failed on {}", extractor, content, e);
            }
        }
    }

    /** The same search; the stored fields to fetch do not matter here (all are kept). */
    public SearchResults search(ISearch search, Set<String> requestedFields) throws InvalidSearchException {
        return search(search);
    }

    public SearchResults search(ISearch search) throws InvalidSearchException {
        List<ContentEntityObject> matches = new ArrayList<>();
        for (ContentEntityObject ceo : site.all(ContentEntityObject.class)) {
            if (ceo.isLatestVersion() && ceo.isCurrent() && matches(search.getQuery(), ceo)) matches.add(ceo);
        }
        SearchSort sort = search.getSort();
        if (sort != null) {
            // Every sort here compares the values as text, whatever getType() says, so under a
            // LONG sort "10" comes before "9". Lucene sorts a numeric sort field by its number and
            // would put 9 first.
            Comparator<ContentEntityObject> byField = Comparator.comparing(c -> String.join(" ", fieldValues(c, sort.getFieldName())));
            matches.sort(sort.getOrder() == SearchSort.Order.DESCENDING ? byField.reversed() : byField);
        }
        int from = Math.min(Math.max(search.getStartOffset(), 0), matches.size());
        int to = search.getLimit() <= 0 ? matches.size() : Math.min(matches.size(), from + search.getLimit());
        return new SearchResults(new ArrayList<>(matches.subList(from, to)), matches.size(),
                (hit, field) -> hit instanceof ContentEntityObject ? storedField((ContentEntityObject) hit, field) : null);
    }

    /** Whether the content matches the search query (e.g. of a plug-in's CQL field); false for a query that cannot run. */
    public boolean matches(SearchQuery query, com.atlassian.confluence.pages.AbstractPage content) {
        try {
            return matches(query, (ContentEntityObject) content);
        } catch (InvalidSearchException e) {
            return false;
        }
    }

    private boolean matches(SearchQuery query, ContentEntityObject ceo) throws InvalidSearchException {
        if (query == null) return true;
        SearchQuery expanded = query.expand();
        if (expanded != query) return matches(expanded, ceo);
        if (query instanceof TermQuery) {
            return fieldValues(ceo, ((TermQuery) query).getFieldName()).contains(((TermQuery) query).getValue());
        }
        if (query instanceof FieldExistsQuery) return !fieldValues(ceo, ((FieldExistsQuery) query).getFieldName()).isEmpty();
        if (query instanceof BooleanQuery) {
            BooleanQuery b = (BooleanQuery) query;
            for (SearchQuery q : b.getMustQueries()) if (!matches(q, ceo)) return false;
            for (SearchQuery q : b.getMustNotQueries()) if (matches(q, ceo)) return false;
            if (b.getShouldQueries().isEmpty()) return true;
            for (SearchQuery q : b.getShouldQueries()) if (matches(q, ceo)) return true;
            return false;
        }
        if (query instanceof com.atlassian.confluence.search.v2.query.TermRangeQuery) {
            com.atlassian.confluence.search.v2.query.TermRangeQuery r = (com.atlassian.confluence.search.v2.query.TermRangeQuery) query;
            for (String v : fieldValues(ceo, r.getFieldName())) {
                // String.compareTo orders by UTF-16 code units, while a Lucene term range orders
                // terms by their UTF-8 bytes. The two orders differ only where characters outside
                // the Basic Multilingual Plane meet characters from U+E000 to U+FFFF.
                int lower = r.getLowerTerm() == null ? 1 : v.compareTo(r.getLowerTerm());
                int upper = r.getUpperTerm() == null ? -1 : v.compareTo(r.getUpperTerm());
                if ((lower > 0 || (lower == 0 && r.isIncludeLower())) && (upper < 0 || (upper == 0 && r.isIncludeUpper()))) return true;
            }
            return false;
        }
        if (query instanceof com.atlassian.confluence.search.v2.query.DateRangeQuery) {
            com.atlassian.confluence.search.v2.query.DateRangeQuery r = (com.atlassian.confluence.search.v2.query.DateRangeQuery) query;
            for (String v : fieldValues(ceo, r.getFieldName())) {
                long millis;
                try {
                    // an index date: yyyyMMddHHmmss[SSS] (or shorter), GMT, as the plug-ins' extractors store it
                    millis = org.apache.lucene.document.DateTools.stringToDate(v).getTime();
                } catch (java.text.ParseException e) {
                    continue;
                }
                long from = r.getFromDate() == null ? Long.MIN_VALUE : r.getFromDate().getTime();
                long to = r.getToDate() == null ? Long.MAX_VALUE : r.getToDate().getTime();
                if ((millis > from || (millis == from && r.isIncludeFrom())) && (millis < to || (millis == to && r.isIncludeTo()))) return true;
            }
            return false;
        }
        throw new InvalidSearchException("The stand-in index cannot answer the query " + query.getKey());
    }

    /** The values of an index field of the content. */
    protected Set<String> fieldValues(ContentEntityObject ceo, String field) {
        Set<String> values = new LinkedHashSet<>();
        switch (field) {
            case "macroName":
                String body = ceo.getBodyAsString();
                for (Pattern p : new Pattern[] {WIKI_MACRO, STORAGE_MACRO}) {
                    Matcher m = p.matcher(body == null ? "" : body);
                    while (m.find()) values.add(m.group(1));
                }
                break;
            case "type":
                values.add(ceo.getType());
                break;
            case "spacekey":
                if (ceo instanceof SpaceContentEntityObject && ((SpaceContentEntityObject) ceo).getSpaceKey() != null)
                    values.add(((SpaceContentEntityObject) ceo).getSpaceKey());
                break;
            case "title":
                if (ceo.getTitle() != null) values.add(ceo.getTitle());
                break;
            case "labelText":
                values.addAll(ceo.getLabels().stream().map(l -> l.getName()).collect(Collectors.toList()));
                break;
            case "ancestorIds":
                if (ceo instanceof com.atlassian.confluence.pages.Page)
                    ((com.atlassian.confluence.pages.Page) ceo).getAncestors().forEach(a -> values.add(String.valueOf(a.getId())));
                break;
            default:
                for (com.atlassian.confluence.plugins.index.api.Extractor2 extractor : extractors) {
                    java.util.Collection<com.atlassian.confluence.plugins.index.api.FieldDescriptor> fields;
                    try {
                        fields = extractor.extractFields(ceo);
                    } catch (RuntimeException e) {
                        continue;
                    }
                    if (fields == null) continue;
                    for (com.atlassian.confluence.plugins.index.api.FieldDescriptor f : fields) {
                        if (field.equals(f.getName()) && f.getValue() != null) values.add(f.getValue());
                    }
                }
                break;
        }
        return values;
    }

    /** A stored field of a hit: its values joined by spaces, or null when it has none. */
    private String storedField(ContentEntityObject ceo, String field) {
        Set<String> values = fieldValues(ceo, field);
        return values.isEmpty() ? null : String.join(" ", values);
    }
}
