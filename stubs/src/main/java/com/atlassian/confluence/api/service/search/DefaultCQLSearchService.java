// Stand-in for the host service cqlSearchService (com.atlassian.confluence.api.service.search.CQLSearchService): runs
// a CQL query over the current pages and blog posts of the in-memory site that the current user may view. It
// understands clauses joined by AND and OR, grouped in parentheses: type, space / space.key, label, ancestor, parent,
// id, creator (=, != and [NOT] IN (...)), title (=, and ~ as "contains", a trailing * ignored), content properties,
// and the plug-ins' fields; values bare or in double or single quotes; then ORDER BY title, created or lastmodified,
// asc or desc. Results expand content.history (creator, last version), version and content.metadata.properties.<key>.
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import standin.HostService;
import standin.Site;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@HostService({"cqlSearchService"})
public class DefaultCQLSearchService implements CQLSearchService {
    // the tokens of a query (see Parser)
    private static final Pattern FIELD = Pattern.compile("\\s*([A-Za-z][\\w.]*(?:\\[[^\\]]+\\][\\w.]*)?)");
    private static final Pattern OPERATOR = Pattern.compile("\\s*(!=|<=|>=|=|<|>|~|(?i:not\\s+in)\\b|(?i:in)\\b)");
    // A value here is a quoted string or a bare word that ends at a space, comma or parenthesis.
    // CQL functions such as currentUser() or now("-4w") are therefore not understood in this stub,
    // and such a query ends in IllegalArgumentException, unlike the host's CQL, which evaluates
    // them.
    private static final Pattern VALUE = Pattern.compile("\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)'|([^\\s(),]+))");
    private static final Pattern AND = Pattern.compile("\\s*(?i:and)\\b");
    private static final Pattern OR = Pattern.compile("\\s*(?i:or)\\b");
    private static final Pattern OPEN = Pattern.compile("\\s*\\(");
    private static final Pattern CLOSE = Pattern.compile("\\s*\\)");
    private static final Pattern COMMA = Pattern.compile("\\s*,");
    private static final Pattern ORDER_BY = Pattern.compile("\\s*(?i:order\\s+by)\\s+(.*)$");
    private static final Pattern END = Pattern.compile("\\s*$");

    private final Site site;
    private final PermissionManager permissionManager;

    public DefaultCQLSearchService(Site site, PermissionManager permissionManager) {
        this.site = site;
        this.permissionManager = permissionManager;
    }

    /** Content property fields ({@code content.property[key].path}) are read from this store. */
    private com.atlassian.confluence.api.service.content.DefaultContentPropertyService contentProperties;

    @org.springframework.beans.factory.annotation.Autowired
    public DefaultCQLSearchService(Site site, PermissionManager permissionManager,
            com.atlassian.confluence.api.service.content.DefaultContentPropertyService contentProperties,
            com.atlassian.confluence.search.v2.SearchManager searchManager) {
        this(site, permissionManager);
        this.contentProperties = contentProperties;
        this.searchManager = searchManager;
    }

    // This stub reads any stored property by its key and JSON path directly from the property
    // store, whereas the host queries only content properties that a plug-in has declared for
    // indexing.
    private static final Pattern PROPERTY_FIELD = Pattern.compile("content\\.property\\[([^\\]]+)\\]\\.([A-Za-z0-9_.]+)");

    /**
     * content.property[key].path = / != / in / not in: the JSON value at that path (any element of an array) is one of the
     * values; &lt; / &lt;= / &gt; / &gt;=: the number at that path compared with the value.
     */
    private Predicate<AbstractPage> propertyPredicate(String key, String[] path, String op, List<String> values) {
        Predicate<AbstractPage> any = p -> {
            if (contentProperties == null) return false;
            com.atlassian.confluence.api.model.content.JsonContentProperty property = contentProperties.getProperties(p.getId()).get(key);
            if (property == null || property.getValue() == null) return false;
            try {
                com.fasterxml.jackson.databind.JsonNode node = new com.fasterxml.jackson.databind.ObjectMapper().readTree(property.getValue().getValue());
                for (String step : path) node = node == null ? null : node.get(step);
                if (node == null || node.isNull()) return false;
                if (op.startsWith("<") || op.startsWith(">")) {
                    // a range clause compares numbers: content.property[key].version < 5
                    int c = Double.compare(node.asDouble(), Double.parseDouble(values.get(0)));
                    return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
                }
                if (node.isArray()) {
                    for (com.fasterxml.jackson.databind.JsonNode element : node) if (values.contains(element.asText())) return true;
                    return false;
                }
                return values.contains(node.asText());
            } catch (java.io.IOException e) {
                return false;
            }
        };
        return op.equals("!=") || op.equals("not in") ? any.negate() : any;
    }

    @Override
    public PageResponse<Content> searchContent(String cql, PageRequest pageRequest, Expansion... expansions) {
        List<AbstractPage> found = find(cql);
        int start = Math.max(0, pageRequest.getStart());
        int end = Math.min(found.size(), start + Math.max(0, pageRequest.getLimit()));
        List<Content> results = new ArrayList<>();
        for (int i = start; i < end; i++) {
            results.add(toContent(found.get(i), expansions));
        }
        return new PageResponse<>(results, end < found.size(), pageRequest);
    }

    @Override
    public SearchPageResponse<SearchResult> search(String cql, SearchOptions options, PageRequest pageRequest, Expansion... expansions) {
        List<AbstractPage> found = find(cql);
        int start = Math.max(0, pageRequest.getStart());
        int end = Math.min(found.size(), start + Math.max(0, pageRequest.getLimit()));
        List<SearchResult> results = new ArrayList<>();
        for (int i = start; i < end; i++) {
            AbstractPage page = found.get(i);
            results.add(new SearchResult<>(toContent(page, expansions), page.getTitle(), page.getUrlPath(), "content-type-" + page.getType(), null,
                    page.getLastModificationDate() == null ? null : new org.joda.time.DateTime(page.getLastModificationDate())));
        }
        return new SearchPageResponse<>(results, end < found.size(), pageRequest, found.size(), cql);
    }

    @Override
    public int countContent(String cql) {
        return find(cql).size();
    }

    private List<AbstractPage> find(String cql) {
        Parser parser = new Parser(cql == null ? "" : cql);
        Predicate<AbstractPage> matches = parser.at(END) || parser.at(ORDER_BY) ? p -> true : parser.or();
        Matcher orderBy = parser.next(ORDER_BY);
        parser.expect(END);
        // Only pages and blog posts that are current and the latest version are searched in this
        // stub. The host's CQL also finds comments, attachments and other content unless a type
        // clause limits it.
        List<AbstractPage> found = site.all(AbstractPage.class).stream()
                .filter(p -> p.isLatestVersion() && p.isCurrent())
                .filter(matches)
                .filter(p -> permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, p))
                .collect(Collectors.toList());
        if (orderBy != null) {
            found.sort(comparator(orderBy.group(1).trim()));
        }
        return found;
    }

    /**
     * Reads a query by recursive descent: or := and {OR and}; and := term {AND term}; term := "(" or ")" | clause;
     * clause := field operator value | field [NOT] IN "(" value {"," value} ")"; a value is bare or quoted ("…" or '…',
     * backslash escapes). The ORDER BY after it is read by find.
     */
    private final class Parser {
        private final String cql;
        private int pos;

        Parser(String cql) { this.cql = cql; }

        boolean at(Pattern token) { return token.matcher(cql).region(pos, cql.length()).lookingAt(); }

        /** The token at the current position, which it moves past; null if another comes there. */
        Matcher next(Pattern token) {
            Matcher m = token.matcher(cql).region(pos, cql.length());
            if (!m.lookingAt()) return null;
            pos = m.end();
            return m;
        }

        Matcher expect(Pattern token) {
            Matcher m = next(token);
            if (m == null) throw new IllegalArgumentException("CQL not understood at \"" + cql.substring(pos) + "\": " + cql);
            return m;
        }

        Predicate<AbstractPage> or() {
            Predicate<AbstractPage> any = and();
            while (next(OR) != null) any = any.or(and());
            return any;
        }

        Predicate<AbstractPage> and() {
            Predicate<AbstractPage> all = term();
            while (next(AND) != null) all = all.and(term());
            return all;
        }

        Predicate<AbstractPage> term() {
            if (next(OPEN) != null) {
                Predicate<AbstractPage> group = or();
                expect(CLOSE);
                return group;
            }
            String field = expect(FIELD).group(1);
            String op = expect(OPERATOR).group(1).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            List<String> values = new ArrayList<>();
            if (op.endsWith("in")) {
                expect(OPEN);
                do values.add(value()); while (next(COMMA) != null);
                expect(CLOSE);
            } else {
                values.add(value());
            }
            return predicate(field, op, values);
        }

        String value() {
            Matcher m = expect(VALUE);
            return m.group(3) != null ? m.group(3) : (m.group(1) != null ? m.group(1) : m.group(2)).replaceAll("\\\\(.)", "$1");
        }
    }

    private Predicate<AbstractPage> predicate(String field, String op, List<String> values) {
        Matcher property = PROPERTY_FIELD.matcher(field);
        if (property.matches()) return propertyPredicate(property.group(1), property.group(2).split("\\."), op, values);
        if (pluginFields.containsKey(field)) return pluginPredicate(pluginFields.get(field), field, op, values);
        if (op.equals("~")) {
            // The field name is ignored for ~: whatever field stands before it, this stub tests
            // whether the title contains the value, case-insensitively and with every * removed.
            // The host runs a text search on the named field instead.
            String text = values.get(0).toLowerCase(Locale.ROOT).replace("*", "");
            return p -> p.getTitle() != null && p.getTitle().toLowerCase(Locale.ROOT).contains(text);
        }
        // Range operators work here only on content property fields and plug-in date fields, so a
        // clause such as created > "2020-01-01" is rejected in this stub, though the host's CQL
        // accepts date ranges on created and lastmodified.
        if (op.startsWith("<") || op.startsWith(">")) {
            throw new IllegalArgumentException("The operator " + op + " is not supported by the field '" + field + "'");
        }
        Predicate<AbstractPage> any = p -> false;
        for (String value : values) {
            any = any.or(equalsPredicate(field.toLowerCase(Locale.ROOT), value));
        }
        return op.equals("!=") || op.equals("not in") ? any.negate() : any;
    }

    /** The CQL fields of the plug-ins (<cql-query-field> modules), by field name. */
    private final Map<String, com.atlassian.querylang.fields.FieldHandler> pluginFields = new java.util.concurrent.ConcurrentHashMap<>();

    /** The index the plug-in fields' search queries run on. */
    private com.atlassian.confluence.search.v2.SearchManager searchManager;

    /** Adds a plug-in's CQL field (the host does this for each <cql-query-field> module). */
    public void addField(String name, com.atlassian.querylang.fields.FieldHandler handler) { pluginFields.put(name, handler); }

    /** A clause on a plug-in field: its handler builds the search query, which runs on the index. */
    @SuppressWarnings("unchecked")
    private Predicate<AbstractPage> pluginPredicate(com.atlassian.querylang.fields.FieldHandler handler, String field, String op, List<String> values) {
        Object built;
        if ((op.startsWith("<") || op.startsWith(">")) && handler instanceof com.atlassian.confluence.plugins.cql.spi.fields.AbstractDateRangeFieldHandler) {
            // a range on a date field: after (> / >=) or before (< / <=) the date, the other end open
            Date date = dateValue(values.get(0));
            boolean after = op.startsWith(">");
            built = ((com.atlassian.confluence.plugins.cql.spi.fields.AbstractDateRangeFieldHandler) handler)
                    .build(after ? date : null, after && op.endsWith("="), after ? null : date, !after && op.endsWith("="));
        } else if (!(handler instanceof com.atlassian.querylang.fields.EqualityFieldHandler)) {
            throw new IllegalArgumentException("CQL field " + field + " takes no equality clause");
        } else if (op.equals("in") || op.equals("not in")) {
            built = ((com.atlassian.querylang.fields.EqualityFieldHandler<String, ?>) handler).build(new com.atlassian.querylang.fields.expressiondata.SetExpressionData(op.equals("in")
                    ? com.atlassian.querylang.fields.expressiondata.SetExpressionData.Operator.IN
                    : com.atlassian.querylang.fields.expressiondata.SetExpressionData.Operator.NOT_IN), values);
        } else if (op.equals("=") || op.equals("!=")) {
            built = ((com.atlassian.querylang.fields.EqualityFieldHandler<String, ?>) handler).build(new com.atlassian.querylang.fields.expressiondata.EqualityExpressionData(op.equals("=")
                    ? com.atlassian.querylang.fields.expressiondata.EqualityExpressionData.Operator.EQUALS
                    : com.atlassian.querylang.fields.expressiondata.EqualityExpressionData.Operator.NOT_EQUALS), values.get(0));
        } else {
            throw new IllegalArgumentException("The operator " + op + " is not supported by the field '" + field + "'");
        }
        com.atlassian.confluence.search.v2.SearchQuery query =
                ((com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper) built).getQuery();
        return p -> searchManager != null && searchManager.matches(query, p);
    }

    /** A CQL date: "yyyy-MM-dd" or "yyyy/MM/dd", with " HH:mm" or not, in the host's time zone. */
    private static Date dateValue(String value) {
        String v = value.trim().replace('/', '-').replace(' ', 'T');
        try {
            java.time.LocalDateTime time = v.contains("T") ? java.time.LocalDateTime.parse(v) : java.time.LocalDate.parse(v).atStartOfDay();
            return Date.from(time.atZone(java.time.ZoneId.systemDefault()).toInstant());
        } catch (java.time.format.DateTimeParseException e) {
            throw new IllegalArgumentException("Not a CQL date: " + value, e);
        }
    }

    private static Predicate<AbstractPage> equalsPredicate(String field, String value) {
        switch (field) {
            case "type":
                return p -> p.getType().equalsIgnoreCase(value);
            case "space":
            case "space.key":
                return p -> value.equalsIgnoreCase(p.getSpaceKey());
            case "label":
                return p -> p.getLabels().stream().anyMatch(l -> matchesLabel(l, value));
            case "ancestor":
                return p -> p instanceof Page && ((Page) p).getAncestors().stream().anyMatch(a -> a.getIdAsString().equals(value));
            case "parent":
                return p -> p instanceof Page && ((Page) p).getParent() != null && ((Page) p).getParent().getIdAsString().equals(value);
            case "id":
            case "content":
                return p -> p.getIdAsString().equals(value);
            case "title":
                return p -> value.equalsIgnoreCase(p.getTitle());
            case "creator":
                return p -> value.equals(p.getCreatorName());
            default:
                // Any built-in field not listed above, for example created, lastmodified or text,
                // is rejected in this stub with IllegalArgumentException, whereas the host's CQL
                // accepts these fields.
                throw new IllegalArgumentException("CQL field not understood: " + field);
        }
    }

    private static boolean matchesLabel(Label label, String value) {
        return value.equalsIgnoreCase(label.toString()) || value.equalsIgnoreCase(label.getName());
    }

    private static Comparator<AbstractPage> comparator(String orderBy) {
        String[] parts = orderBy.split("\\s+");
        Comparator<AbstractPage> c;
        switch (parts[0].toLowerCase(Locale.ROOT)) {
            case "title":
                c = Comparator.comparing(AbstractPage::getNameForComparison);
                break;
            case "created":
                c = Comparator.comparing(p -> date(p.getCreationDate()));
                break;
            // Only the first word after ORDER BY picks the sort key, and any field other than
            // title or created falls back to the last-modification date in this stub, where the
            // host sorts by the field that is named.
            default:
                c = Comparator.comparing(p -> date(p.getLastModificationDate()));
        }
        return parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? c.reversed() : c;
    }

    private static Date date(Date date) {
        return date == null ? new Date(0) : date;
    }

    /** The content with the expanded metadata.properties.&lt;key&gt; (the page's JSON content properties of those keys). */
    private Content toContent(AbstractPage page, Expansion... expansions) {
        Content content = toContent(page);
        Map<String, com.atlassian.confluence.api.model.content.JsonContentProperty> properties = new java.util.LinkedHashMap<>();
        List<Expansion> candidates = new ArrayList<>();
        for (Expansion e : expansions == null ? new Expansion[0] : expansions) {
            // search results expand their entity under "content" (content.metadata.properties.<key>)
            if ("content".equals(e.getPropertyName())) candidates.addAll(java.util.Arrays.asList(e.getSubExpansions()));
            else candidates.add(e);
        }
        // history: who created the content and when, and its last version (also expanded alone as "version")
        com.atlassian.confluence.api.model.content.Version last = new com.atlassian.confluence.api.model.content.Version(person(page.getLastModifier()),
                page.getLastModificationDate() == null ? null : new org.joda.time.DateTime(page.getLastModificationDate()), page.getVersion());
        com.atlassian.confluence.api.model.content.History history = candidates.stream().anyMatch(e -> "history".equals(e.getPropertyName()))
                ? new com.atlassian.confluence.api.model.content.History(person(page.getCreator()),
                        page.getCreationDate() == null ? null : new org.joda.time.DateTime(page.getCreationDate()), last)
                : null;
        com.atlassian.confluence.api.model.content.Version version = candidates.stream().anyMatch(e -> "version".equals(e.getPropertyName())) ? last : null;
        if ((history != null || version != null) && candidates.stream().noneMatch(e -> "metadata".equals(e.getPropertyName()))) {
            return Content.builder().id(content.getId()).type(content.getType()).title(content.getTitle()).space(content.getSpace())
                    .ancestors(content.getAncestors()).history(history).version(version).build();
        }
        for (Expansion metadata : candidates) {
            if (!"metadata".equals(metadata.getPropertyName())) continue;
            for (Expansion props : metadata.getSubExpansions()) {
                if (!"properties".equals(props.getPropertyName()) || contentProperties == null) continue;
                Map<String, com.atlassian.confluence.api.model.content.JsonContentProperty> stored = contentProperties.getProperties(page.getId());
                for (Expansion key : props.getSubExpansions()) {
                    if (stored.containsKey(key.getPropertyName())) properties.put(key.getPropertyName(), stored.get(key.getPropertyName()));
                }
            }
            Map<String, Object> map = new java.util.HashMap<>();
            map.put("properties", new com.atlassian.confluence.api.model.reference.EnrichableMap<>(properties));
            List<Content> ancestors = content.getAncestors();
            return Content.builder().id(content.getId()).type(content.getType()).title(content.getTitle()).space(content.getSpace())
                    .ancestors(ancestors).metadata(map).history(history).version(version).build();
        }
        return content;
    }

    private static com.atlassian.confluence.api.model.people.Person person(com.atlassian.confluence.user.ConfluenceUser user) {
        // every person has a profile picture: the default one here
        return user == null ? null : new com.atlassian.confluence.api.model.people.User(
                new com.atlassian.confluence.api.model.people.Icon("/images/icons/profilepics/default.svg"), user.getName(), user.getFullName(), user.getKey());
    }

    private static Content toContent(AbstractPage page) {
        List<Content> ancestors = new ArrayList<>();
        if (page instanceof Page) {
            for (Page ancestor : ((Page) page).getAncestors()) {
                ancestors.add(Content.builder().id(ancestor.getContentId()).type(ContentType.PAGE).title(ancestor.getTitle())
                        .space(ancestor.getSpaceKey()).build());
            }
        }
        return Content.builder().id(page.getContentId()).type(page instanceof Page ? ContentType.PAGE : ContentType.BLOG_POST)
                .title(page.getTitle()).space(new com.atlassian.confluence.api.model.content.Space(page.getSpace().getId(), page.getSpaceKey(), page.getSpace().getName()))
                .ancestors(ancestors).build();
    }
}
