// Stand-in for the host service cqlSearchService (com.atlassian.confluence.api.service.search.CQLSearchService): runs
// a CQL query over the current pages and blog posts of the in-memory site that the current user may view. It
// understands clauses joined by AND: type, space / space.key, label, ancestor, parent, id, creator (=, != and
// IN (...)), title (=, and ~ as "contains", a trailing * ignored), then ORDER BY title, created or lastmodified,
// asc or desc.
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
            results.add(new SearchResult<>(toContent(page), page.getTitle(), page.getUrlPath(), "content-type-" + page.getType(), null));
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

    private static Predicate<AbstractPage> predicate(String clause) {
        Matcher m = CLAUSE.matcher(clause);
        if (!m.matches()) {
            throw new IllegalArgumentException("CQL clause not understood: " + clause);
        }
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
