/*
 * Reads the site JSON from a classpath: location or a file path and fills the site in a fixed
 * order: groups, then users through UserAccessor (each password also goes into the given map),
 * then spaces with their permissions, pages and blog posts, then templates. The first user listed
 * becomes the creator of every space and of each page without a creator of its own, so users must
 * be loaded before spaces. Each page is saved with events suppressed, with the authenticated user
 * set to its creator for the save and its labels and restored afterwards. Children are saved after
 * their parent, always as pages.
 */
package standin;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.ParsedLabelName;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * Loads the site data file (JSON): users (name, fullName, email, password, groups, key), groups, and spaces (key,
 * name, description, permissions by type to "group:x"/"user:y", pages and blogposts with title, format wiki|storage,
 * body, labels, children), and page templates (name, space key or none for a global one, storage content, labels).
 * A space without permissions gives confluence-users the usual space permissions.
 */
final class SiteData {
    private static final List<String> USUAL = List.of(SpacePermission.VIEWSPACE_PERMISSION, SpacePermission.CREATEEDIT_PAGE_PERMISSION,
            SpacePermission.EDITBLOG_PERMISSION, SpacePermission.COMMENT_PERMISSION, SpacePermission.CREATE_ATTACHMENT_PERMISSION,
            SpacePermission.REMOVE_ATTACHMENT_PERMISSION, SpacePermission.REMOVE_PAGE_PERMISSION, SpacePermission.REMOVE_BLOG_PERMISSION,
            SpacePermission.EXPORT_SPACE_PERMISSION);

    private SiteData() { }

    static void load(Host host, String location, Map<String, String> passwords) throws IOException {
        JsonNode root;
        try (InputStream in = location.startsWith("classpath:")
                ? SiteData.class.getClassLoader().getResourceAsStream(location.substring("classpath:".length()))
                : Files.newInputStream(Paths.get(location))) {
            if (in == null) throw new IOException("Site data not found: " + location);
            root = new ObjectMapper().readTree(in);
        }
        Site site = host.site();
        for (JsonNode group : root.path("groups")) site.addGroup(group.asText());
        UserAccessor users = host.bean(UserAccessor.class);
        ConfluenceUser first = null;
        for (JsonNode u : root.path("users")) {
            ConfluenceUserImpl user = new ConfluenceUserImpl(u.path("name").asText(), u.path("fullName").asText(u.path("name").asText()), u.path("email").asText(""));
            if (u.has("key")) user.setKey(new UserKey(u.path("key").asText()));
            users.createUser(user, u.path("password").asText(""));
            passwords.put(user.getName(), u.path("password").asText(""));
            for (JsonNode g : u.path("groups")) site.addMember(g.asText(), user.getName());
            if (first == null) first = user;
        }
        SpaceManager spaces = host.bean(SpaceManager.class);
        SpacePermissionManager permissions = host.bean(SpacePermissionManager.class);
        for (JsonNode s : root.path("spaces")) {
            Space space = spaces.createSpace(s.path("key").asText(), s.path("name").asText(s.path("key").asText()), s.path("description").asText(""), first);
            if (s.has("permissions")) {
                s.path("permissions").fields().forEachRemaining(e -> e.getValue().forEach(who -> {
                    String subject = who.asText();
                    permissions.savePermission(subject.startsWith("user:")
                            ? SpacePermission.createUserSpacePermission(e.getKey(), space, users.getUserByName(subject.substring(5)))
                            : SpacePermission.createGroupSpacePermission(e.getKey(), space, subject.startsWith("group:") ? subject.substring(6) : subject));
                }));
            } else {
                USUAL.forEach(type -> permissions.savePermission(SpacePermission.createGroupSpacePermission(type, space, Site.USERS)));
            }
            for (JsonNode p : s.path("pages")) page(host, space, null, p, first, false);
            for (JsonNode p : s.path("blogposts")) page(host, space, null, p, first, true);
        }
        for (JsonNode t : root.path("templates")) {
            PageTemplate template = new PageTemplate();
            template.setName(t.path("name").asText());
            template.setSpace(spaces.getSpace(t.path("space").asText(null)));
            template.setContent(t.path("content").asText(""));
            host.bean(PageTemplateManager.class).savePageTemplate(template, null);
            for (JsonNode label : t.path("labels")) {
                ParsedLabelName parsed = LabelParser.parse(label.asText(), first);
                if (parsed != null) host.bean(LabelManager.class).addLabel(template, parsed.toLabel());
            }
        }
    }

    private static void page(Host host, Space space, Page parent, JsonNode p, ConfluenceUser defaultCreator, boolean blog) {
        ConfluenceUser creator = p.has("creator") ? host.bean(UserAccessor.class).getUserByName(p.path("creator").asText()) : defaultCreator;
        AbstractPage page = blog ? new BlogPost() : new Page();
        page.setSpace(space);
        page.setTitle(p.path("title").asText());
        boolean wiki = "wiki".equals(p.path("format").asText("storage"));
        page.setBodyContent(new BodyContent(page, p.path("body").asText(""), wiki ? BodyType.WIKI : BodyType.XHTML));
        page.setCreator(creator);
        if (parent != null) parent.addChild((Page) page);
        ConfluenceUser previous = AuthenticatedUserThreadLocal.get();
        AuthenticatedUserThreadLocal.set(creator);
        try {
            host.bean(PageManager.class).saveContentEntity(page, DefaultSaveContext.builder().suppressEvents(true).build());
            for (JsonNode label : p.path("labels")) {
                ParsedLabelName parsed = LabelParser.parse(label.asText(), creator);
                if (parsed != null) host.bean(LabelManager.class).addLabel(page, parsed.toLabel());
            }
        } finally {
            AuthenticatedUserThreadLocal.set(previous);
        }
        for (JsonNode child : p.path("children")) page(host, space, (Page) page, child, defaultCreator, false);
    }

}
