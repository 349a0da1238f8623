// Stand-in for the host service cqlSearchService (com.atlassian.confluence.api.service.search.CQLSearchService): runs
// a CQL query over the current pages and blog posts of the in-memory site that the current user may view. It
// understands clauses joined by AND: type, space / space.key, label, ancestor, parent, id, creator (=, != and
// IN (...)), title (=, and ~ as "contains", a trailing * ignored), then ORDER BY title, created or lastmodified,
// asc or desc. Results expand content.history (creator, last version) and content.metadata.properties.<key>.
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
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*([A-Za-z.]+)\\s*(!=|=|~|(?i:not\\s+in)|(?i:in))\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|\\(([^)]*)\\)|([^\\s()]+))\\s*");
    private static final Pattern AND = Pattern.compile("\\s+(?i:and)\\s+");
    private static final Pattern ORDER_BY = Pattern.compile("(?i)\\s+order\\s+by\\s+(.*)$");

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

    private static final Pattern PROPERTY_CLAUSE = Pattern.compile(
            "\\s*content\\.property\\[([^\\]]+)\\]\\.([A-Za-z0-9_.]+)\\s*(!=|<=|>=|=|<|>|(?i:not\\s+in)|(?i:in))\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|\\(([^)]*)\\)|([^\\s()]+))\\s*");

    /**
     * content.property[key].path = / != / in / not in: the JSON value at that path (any element of an array) is one of the
     * values; &lt; / &lt;= / &gt; / &gt;=: the number at that path compared with the value.
     */
    private Predicate<AbstractPage> propertyPredicate(Matcher m) {
        String key = m.group(1);
        String[] path = m.group(2).split("\\.");
        String op = m.group(3).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        List<String> values = new ArrayList<>();
        if (m.group(5) != null) values.add(m.group(5));
        else if (m.group(6) != null) for (String v : m.group(6).split(",")) values.add(v.trim().replaceAll("^\"|\"$", ""));
        else values.add(m.group(7));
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
            results.add(toContent(found.get(i)));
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
        String query = " " + cql;
        Comparator<AbstractPage> order = null;
        Matcher orderBy = ORDER_BY.matcher(query);
        if (orderBy.find()) {
            order = comparator(orderBy.group(1).trim());
            query = query.substring(0, orderBy.start());
        }
        Predicate<AbstractPage> matches = p -> true;
        for (String clause : splitAnd(query.trim())) {
            matches = matches.and(predicate(clause));
        }
        List<AbstractPage> found = site.all(AbstractPage.class).stream()
                .filter(p -> p.isLatestVersion() && p.isCurrent())
                .filter(matches)
                .filter(p -> permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, p))
                .collect(Collectors.toList());
        if (order != null) {
            found.sort(order);
        }
        return found;
    }

    /** A clause "(a OR b ...)" or "a OR b" split at its top-level ORs (outside quotes and inner brackets). */
    private static List<String> splitOr(String clause) {
        String c = clause.trim();
        if (c.startsWith("(") && c.endsWith(")")) c = c.substring(1, c.length() - 1).trim();
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int from = 0;
        for (int i = 0; i < c.length(); i++) {
            char ch = c.charAt(i);
            if (ch == '\\' && quoted) { i++; continue; }
            if (ch == '"') quoted = !quoted;
            if (quoted) continue;
            if (ch == '(') depth++;
            if (ch == ')') depth--;
            if (depth == 0 && c.regionMatches(true, i, " or ", 0, 4)) {
                parts.add(c.substring(from, i));
                from = i + 4;
                i += 3;
            }
        }
        if (parts.isEmpty()) return List.of(clause);
        parts.add(c.substring(from));
        return parts;
    }

    private static List<String> splitAnd(String query) {
        List<String> clauses = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (c == '\\' && quoted && i + 1 < query.length()) {
                current.append(c).append(query.charAt(++i));
                continue;
            }
            if (c == '"') {
                quoted = !quoted;
            }
            if (!quoted) {
                Matcher and = AND.matcher(query).region(i, query.length());
                if (and.lookingAt()) {
                    clauses.add(current.toString());
                    current.setLength(0);
                    i = and.end() - 1;
                    continue;
                }
            }
            current.append(c);
        }
        if (current.toString().trim().length() > 0) {
            clauses.add(current.toString());
        }
        return clauses;
    }

    private Predicate<AbstractPage> predicate(String clause) {
        List<String> alternatives = splitOr(clause);
        if (alternatives.size() > 1) {
            Predicate<AbstractPage> any = p -> false;
            for (String alternative : alternatives) any = any.or(predicate(alternative));
            return any;
        }
        Matcher property = PROPERTY_CLAUSE.matcher(clause);
        if (property.matches()) return propertyPredicate(property);
        Matcher m = CLAUSE.matcher(clause);
        if (!m.matches()) {
            throw new IllegalArgumentException("CQL clause not understood: " + clause);
        }
        if (pluginFields.containsKey(m.group(1))) return pluginPredicate(pluginFields.get(m.group(1)), m);
        String field = m.group(1).toLowerCase(Locale.ROOT);
        String op = m.group(2).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        List<String> values = new ArrayList<>();
        if (m.group(4) != null) {
            values.add(m.group(4).replaceAll("\\\\(.)", "$1"));
        } else if (m.group(5) != null) {
            for (String v : m.group(5).split(",")) {
                values.add(v.trim().replaceAll("^\"|\"$", "").replaceAll("\\\\(.)", "$1"));
            }
        } else {
            values.add(m.group(6));
        }
        if (op.equals("~")) {
            String text = values.get(0).toLowerCase(Locale.ROOT).replace("*", "");
            return p -> p.getTitle() != null && p.getTitle().toLowerCase(Locale.ROOT).contains(text);
        }
        Predicate<AbstractPage> any = p -> false;
        for (String value : values) {
            any = any.or(equalsPredicate(field, value));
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
    private Predicate<AbstractPage> pluginPredicate(com.atlassian.querylang.fields.FieldHandler handler, Matcher m) {
        if (!(handler instanceof com.atlassian.querylang.fields.EqualityFieldHandler)) {
            throw new IllegalArgumentException("CQL field " + m.group(1) + " takes no equality clause");
        }
        com.atlassian.querylang.fields.EqualityFieldHandler<String, ?> equality = (com.atlassian.querylang.fields.EqualityFieldHandler<String, ?>) handler;
        String op = m.group(2).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        Object built;
        if (op.equals("in") || op.equals("not in")) {
            List<String> values = new ArrayList<>();
            String list = m.group(5) != null ? m.group(5) : m.group(4) != null ? m.group(4) : m.group(6);
            for (String v : list.split(",")) values.add(v.trim().replaceAll("^\"|\"$", ""));
            built = equality.build(new com.atlassian.querylang.fields.expressiondata.SetExpressionData(op.equals("in")
                    ? com.atlassian.querylang.fields.expressiondata.SetExpressionData.Operator.IN
                    : com.atlassian.querylang.fields.expressiondata.SetExpressionData.Operator.NOT_IN), values);
        } else if (op.equals("=") || op.equals("!=")) {
            String value = m.group(4) != null ? m.group(4).replaceAll("\\\\(.)", "$1") : m.group(6);
            built = equality.build(new com.atlassian.querylang.fields.expressiondata.EqualityExpressionData(op.equals("=")
                    ? com.atlassian.querylang.fields.expressiondata.EqualityExpressionData.Operator.EQUALS
                    : com.atlassian.querylang.fields.expressiondata.EqualityExpressionData.Operator.NOT_EQUALS), value);
        } else {
            throw new IllegalArgumentException("The operator " + op + " is not supported by the field '" + m.group(1) + "'");
        }
        com.atlassian.confluence.search.v2.SearchQuery query =
                ((com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper) built).getQuery();
        return p -> searchManager != null && searchManager.matches(query, p);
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
        // history: who created the content and when, and its last version
        com.atlassian.confluence.api.model.content.History history = candidates.stream().anyMatch(e -> "history".equals(e.getPropertyName()))
                ? new com.atlassian.confluence.api.model.content.History(person(page.getCreator()),
                        page.getCreationDate() == null ? null : new org.joda.time.DateTime(page.getCreationDate()),
                        new com.atlassian.confluence.api.model.content.Version(person(page.getLastModifier()),
                                page.getLastModificationDate() == null ? null : new org.joda.time.DateTime(page.getLastModificationDate()), page.getVersion()))
                : null;
        if (history != null && candidates.stream().noneMatch(e -> "metadata".equals(e.getPropertyName()))) {
            return Content.builder().id(content.getId()).type(content.getType()).title(content.getTitle()).space(page.getSpaceKey())
                    .ancestors(content.getAncestors()).history(history).build();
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
            return Content.builder().id(content.getId()).type(content.getType()).title(content.getTitle()).space(page.getSpaceKey())
                    .ancestors(ancestors).metadata(map).history(history).build();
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
                .title(page.getTitle()).space(page.getSpaceKey()).ancestors(ancestors).build();
    }
}
