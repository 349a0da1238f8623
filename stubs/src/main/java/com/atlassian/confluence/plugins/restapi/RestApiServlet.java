// Stand-in for the host's REST API v1 (/rest/api/..., Confluence's own REST plug-in) and the page move of
// /pages/movepage.action: the calls a remote publisher makes to a Confluence, answered from and stored in the host's
// site as the authenticated (Basic auth) user, so published content is seen in the host like any page.
package com.atlassian.confluence.plugins.restapi;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class RestApiServlet extends HttpServlet {

    private final Function<Class<?>, Object> beans;
    private final Supplier<String> baseUrl;
    private final ObjectMapper json = new ObjectMapper();

    /** beans: the host's service of a type; baseUrl: the host's base URL. */
    public RestApiServlet(Function<Class<?>, Object> beans, Supplier<String> baseUrl) {
        this.beans = beans;
        this.baseUrl = baseUrl;
    }

    private <T> T bean(Class<T> type) {
        return type.cast(beans.apply(type));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (req.getHeader("Authorization") != null && user == null) {
            send(res, 401, message("Basic authentication failed"));
            return;
        }
        try {
            if (req.getServletPath().equals("/pages/movepage.action")) {
                movePage(req, res, user);
                return;
            }
            String[] path = (req.getPathInfo() == null ? "" : req.getPathInfo()).replaceAll("^/+|/+$", "").split("/");
            String method = req.getMethod();
            if (path.length == 2 && path[0].equals("space") && method.equals("GET")) {
                Space space = bean(SpaceManager.class).getSpace(path[1]);
                if (space == null || !permissions().hasPermission(user, Permission.VIEW, space)) {
                    send(res, 404, message("No space with key : " + path[1]));
                } else {
                    send(res, 200, spaceJson(space));
                }
            } else if (path[0].equals("content") && path.length == 1) {
                if (method.equals("GET")) findContent(req, res, user);
                else if (method.equals("POST")) createContent(req, res, user);
                else send(res, 405, message(method));
            } else if (path[0].equals("content")) {
                content(req, res, user, path, method);
            } else {
                send(res, 404, message("No REST resource " + req.getPathInfo()));
            }
        } catch (IllegalArgumentException e) {
            send(res, 400, message(e.getMessage()));
        }
    }

    private void content(HttpServletRequest req, HttpServletResponse res, ConfluenceUser user, String[] path, String method)
            throws IOException, ServletException {
        ContentEntityObject content = bean(PageManager.class).getById(id(path[1]));
        if (content == null || !permissions().hasPermission(user, Permission.VIEW, content)
                || (content.isDeleted() && !"trashed".equals(req.getParameter("status")))) {
            send(res, 404, message("No content with id " + path[1]));
            return;
        }
        String sub = path.length > 2 ? path[2] : "";
        if (!method.equals("GET") && !permissions().hasPermission(user, Permission.EDIT, content)) {
            send(res, 403, message("Not permitted to change " + content.getTitle()));
            return;
        }
        if (sub.isEmpty()) {
            switch (method) {
                case "GET": send(res, 200, contentJson(content)); return;
                case "PUT": send(res, 200, contentJson(update(content, read(req)))); return;
                case "DELETE": delete(content, "trashed".equals(req.getParameter("status"))); res.setStatus(204); return;
                default: send(res, 405, message(method));
            }
        } else if (sub.equals("label")) {
            labels(req, res, content, path, method);
        } else if (sub.equals("child") && path.length > 3 && path[3].equals("attachment")) {
            attachments(req, res, content, path, method);
        } else {
            send(res, 404, message("No REST resource " + req.getPathInfo()));
        }
    }

    // ------------------------------------------------------------------ pages and blog posts

    private void findContent(HttpServletRequest req, HttpServletResponse res, ConfluenceUser user) throws IOException {
        String spaceKey = req.getParameter("spaceKey");
        String title = req.getParameter("title");
        String type = req.getParameter("type") == null ? Page.CONTENT_TYPE : req.getParameter("type");
        Space space = bean(SpaceManager.class).getSpace(spaceKey);
        List<AbstractPage> found = new ArrayList<>();
        // A request without spaceKey finds nothing in this stub, unlike Confluence's REST API,
        // which then searches content across the spaces the user can see.
        if (space != null) {
            List<? extends AbstractPage> candidates = BlogPost.CONTENT_TYPE.equals(type)
                    ? bean(PageManager.class).getBlogPosts(space, true) : bean(PageManager.class).getPages(space, true);
            candidates.stream().filter(p -> title == null || title.equals(p.getTitle()))
                    .filter(p -> permissions().hasPermission(user, Permission.VIEW, p)).forEach(found::add);
        }
        ObjectNode result = json.createObjectNode();
        ArrayNode results = result.putArray("results");
        found.forEach(p -> results.add(contentJson(p)));
        // The start and limit request parameters are ignored here: every match comes back in one
        // response that reports start 0 and limit 25, whereas Confluence's REST API pages the
        // results by those parameters.
        result.put("start", 0).put("limit", 25).put("size", found.size());
        send(res, 200, result);
    }

    private void createContent(HttpServletRequest req, HttpServletResponse res, ConfluenceUser user) throws IOException {
        JsonNode body = read(req);
        Space space = bean(SpaceManager.class).getSpace(body.path("space").path("key").asText());
        if (space == null) throw new IllegalArgumentException("No space with key " + body.path("space").path("key").asText());
        boolean blog = BlogPost.CONTENT_TYPE.equals(body.path("type").asText());
        String title = body.path("title").asText();
        Page parent = null;
        if (!blog && body.path("ancestors").size() > 0) {
            parent = bean(PageManager.class).getPage(id(body.path("ancestors").get(body.path("ancestors").size() - 1).path("id").asText()));
        }
        if (!permissions().hasCreatePermission(user, parent != null ? parent : space, blog ? BlogPost.class : Page.class)) {
            send(res, 403, message("Not permitted to create content in space " + space.getKey()));
            return;
        }
        if (!blog && bean(PageManager.class).getPage(space.getKey(), title) != null) {
            throw new IllegalArgumentException("A page with this title already exists: " + title);
        }
        AbstractPage page = blog ? new BlogPost() : new Page();
        page.setSpace(space);
        page.setTitle(title);
        page.setBodyContent(new BodyContent(page, body.path("body").path("storage").path("value").asText(""), BodyType.XHTML));
        if (parent != null) parent.addChild((Page) page);
        bean(PageManager.class).saveContentEntity(page, DefaultSaveContext.DEFAULT);
        send(res, 200, contentJson(page));
    }

    /** An update must name the next version; the parent changes when ancestors are given. */
    private ContentEntityObject update(ContentEntityObject content, JsonNode body) {
        if (!(content instanceof AbstractPage)) throw new IllegalArgumentException("Only pages and blog posts can be updated here");
        AbstractPage page = (AbstractPage) content;
        if (body.path("version").path("number").asInt() != page.getVersion() + 1) {
            throw new IllegalArgumentException("Version must be incremented on update. Current version is: " + page.getVersion());
        }
        AbstractPage original = (AbstractPage) page.clone();
        if (body.hasNonNull("title")) page.setTitle(body.get("title").asText());
        if (body.path("body").path("storage").has("value")) {
            page.setBodyContent(new BodyContent(page, body.path("body").path("storage").path("value").asText(), BodyType.XHTML));
        }
        if (page instanceof Page && body.path("ancestors").size() > 0) {
            Page parent = bean(PageManager.class).getPage(id(body.path("ancestors").get(body.path("ancestors").size() - 1).path("id").asText()));
            if (parent != null && parent != ((Page) page).getParent()) moveUnder((Page) page, parent, null);
        }
        bean(PageManager.class).saveContentEntity(page, original, DefaultSaveContext.DEFAULT);
        return page;
    }

    /** Pages and blog posts go to the trash; a trashed one is purged; an attachment is removed. */
    private void delete(ContentEntityObject content, boolean purge) {
        if (content instanceof Attachment) {
            bean(AttachmentManager.class).removeAttachmentFromServer((Attachment) content);
        } else if (purge) {
            if (!content.isDeleted()) throw new IllegalArgumentException("Only trashed content can be purged");
            if (content instanceof Page && ((Page) content).getParent() != null) ((Page) content).getParent().removeChild((Page) content);
            site().forget(content);
        } else {
            content.trash();
        }
    }

    /** position append: last child of the target; below / above: next to the target under its parent. */
    private void movePage(HttpServletRequest req, HttpServletResponse res, ConfluenceUser user) throws IOException {
        Page page = bean(PageManager.class).getPage(id(req.getParameter("pageId")));
        Page target = bean(PageManager.class).getPage(id(req.getParameter("targetId")));
        if (page == null || target == null) {
            send(res, 404, message("No page " + req.getParameter("pageId") + " or " + req.getParameter("targetId")));
            return;
        }
        if (!permissions().hasPermission(user, Permission.EDIT, page)) {
            send(res, 403, message("Not permitted to move " + page.getTitle()));
            return;
        }
        String position = req.getParameter("position");
        Page oldParent = page.getParent();
        Integer oldPosition = page.getPosition();
        if ("append".equals(position)) {
            moveUnder(page, target, null);
        } else if ("below".equals(position) || "above".equals(position)) {
            moveUnder(page, target.getParent(), target);
            List<Page> siblings = siblings(page);
            siblings.remove(page);
            siblings.add(siblings.indexOf(target) + ("below".equals(position) ? 1 : 0), page);
            for (int i = 0; i < siblings.size(); i++) siblings.get(i).setPosition(i);
        } else {
            throw new IllegalArgumentException("Unknown position " + position);
        }
        // as Confluence's move: the page's PageMoveEvent
        bean(com.atlassian.event.api.EventPublisher.class).publish(new com.atlassian.confluence.event.events.content.page.PageMoveEvent(this, page,
                new java.util.ArrayList<>(List.of(page)), page.getSpace(), oldParent, oldPosition, page.getParent(), false));
        send(res, 200, contentJson(page));
    }

    private void moveUnder(Page page, Page parent, Page sibling) {
        if (page.getParent() != null) page.getParent().removeChild(page);
        page.setParent(null);
        if (parent != null) {
            if (sibling == null) page.setPosition(parent.getChildren().size());
            parent.addChild(page);
        }
    }

    private List<Page> siblings(Page page) {
        if (page.getParent() != null) return page.getParent().getSortedChildren();
        return bean(PageManager.class).getTopLevelPages(page.getSpace());
    }

    // ------------------------------------------------------------------ labels

    private void labels(HttpServletRequest req, HttpServletResponse res, ContentEntityObject content, String[] path, String method) throws IOException {
        LabelManager labels = bean(LabelManager.class);
        if (method.equals("POST")) {
            for (JsonNode label : read(req)) {
                labels.addLabel(content, new Label(label.path("name").asText(), Namespace.getNamespace(label.path("prefix").asText("global"))));
            }
        } else if (method.equals("DELETE") && path.length > 3) {
            content.getLabels().stream().filter(l -> l.getName().equals(path[3]) && !Namespace.isPersonal(l)).collect(Collectors.toList())
                    .forEach(l -> labels.removeLabel(content, l));
            res.setStatus(204);
            return;
        }
        send(res, 200, labelsJson(content.getLabels()));
    }

    // ------------------------------------------------------------------ attachments

    private void attachments(HttpServletRequest req, HttpServletResponse res, ContentEntityObject content, String[] path, String method)
            throws IOException, ServletException {
        AttachmentManager attachments = bean(AttachmentManager.class);
        if (path.length == 4 && method.equals("GET")) {
            int start = req.getParameter("start") == null ? 0 : Integer.parseInt(req.getParameter("start"));
            int limit = req.getParameter("limit") == null ? 50 : Integer.parseInt(req.getParameter("limit"));
            List<Attachment> all = attachments.getLatestVersionsOfAttachments(content);
            List<Attachment> page = all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size()));
            ObjectNode result = json.createObjectNode();
            ArrayNode results = result.putArray("results");
            page.forEach(a -> results.add(attachmentJson(a)));
            result.put("start", start).put("limit", limit).put("size", page.size());
            send(res, 200, result);
        } else if (path.length == 4 && method.equals("POST")) {
            Part file = req.getPart("file");
            if (file == null) throw new IllegalArgumentException("No file part");
            String fileName = file.getSubmittedFileName();
            if (attachments.getAttachment(content, fileName) != null) {
                throw new IllegalArgumentException("Cannot add a new attachment with same file name as an existing attachment: " + fileName);
            }
            Attachment attachment = new Attachment(fileName, file.getContentType(), file.getSize(), req.getParameter("comment"));
            attachment.setCreator(AuthenticatedUserThreadLocal.get());
            attachment.setLastModifier(attachment.getCreator());
            attachment.setContainer(content);
            try (InputStream in = file.getInputStream()) {
                attachments.saveAttachment(attachment, null, in);
            }
            ObjectNode result = json.createObjectNode();
            result.putArray("results").add(attachmentJson(attachment));
            result.put("size", 1);
            send(res, 200, result);
        } else if (path.length >= 5) {
            Attachment attachment = attachments.getAttachment(id(path[4]));
            if (attachment == null || attachment.getContainer() == null || attachment.getContainer().getId() != content.getId()) {
                send(res, 404, message("No attachment " + path[4]));
                return;
            }
            Attachment previous = attachment.copy();
            if (path.length == 6 && path[5].equals("data") && method.equals("POST")) {
                Part file = req.getPart("file");
                if (file == null) throw new IllegalArgumentException("No file part");
                attachment.setMediaType(file.getContentType());
                attachment.setLastModifier(AuthenticatedUserThreadLocal.get());
                try (InputStream in = file.getInputStream()) {
                    attachments.saveAttachment(attachment, previous, in);
                }
            } else if (path.length == 5 && method.equals("PUT")) {
                JsonNode body = read(req);
                if (body.hasNonNull("title")) attachment.setFileName(body.get("title").asText());
                attachment.setVersionComment(body.path("metadata").path("comment").asText(null));
            } else {
                send(res, 405, message(method));
                return;
            }
            send(res, 200, attachmentJson(attachment));
        } else {
            send(res, 405, message(method));
        }
    }

    // ------------------------------------------------------------------ JSON

    private ObjectNode contentJson(ContentEntityObject content) {
        // Space, version, ancestors and the storage body are always filled in here, with no expand
        // parameter read, whereas Confluence's REST API returns them only when they are requested
        // through expand.
        ObjectNode node = json.createObjectNode();
        node.put("id", String.valueOf(content.getId()));
        node.put("type", content.getType());
        node.put("status", content.isDeleted() ? "trashed" : "current");
        node.put("title", content.getTitle());
        node.putObject("version").put("number", content.getVersion());
        if (content instanceof AbstractPage) {
            AbstractPage page = (AbstractPage) content;
            node.set("space", spaceJson(page.getSpace()));
            ArrayNode ancestors = node.putArray("ancestors");
            if (page instanceof Page) {
                for (Page ancestor : ((Page) page).getAncestors()) {
                    ancestors.addObject().put("id", String.valueOf(ancestor.getId())).put("type", "page").put("title", ancestor.getTitle());
                }
                Integer position = ((Page) page).getPosition();
                node.putObject("extensions").put("position", position == null ? "none" : String.valueOf(position));
            }
            ObjectNode storage = node.putObject("body").putObject("storage");
            storage.put("value", page.getBodyAsString());
            storage.put("representation", "storage");
        }
        ObjectNode links = node.putObject("_links");
        links.put("base", baseUrl.get());
        links.put("webui", "/pages/viewpage.action?pageId=" + content.getId());
        return node;
    }

    private ObjectNode attachmentJson(Attachment attachment) {
        ObjectNode node = json.createObjectNode();
        node.put("id", "att" + attachment.getId());
        node.put("type", "attachment");
        node.put("title", attachment.getFileName());
        node.putObject("version").put("number", attachment.getVersion());
        node.putObject("extensions").put("fileSize", attachment.getFileSize()).put("mediaType", attachment.getMediaType())
                .put("comment", attachment.getVersionComment());
        ObjectNode metadata = node.putObject("metadata");
        metadata.put("comment", attachment.getVersionComment());
        metadata.put("mediaType", attachment.getMediaType());
        metadata.set("labels", labelsJson(attachment.getLabels()));
        return node;
    }

    private ObjectNode labelsJson(List<Label> labels) {
        ObjectNode result = json.createObjectNode();
        ArrayNode results = result.putArray("results");
        for (Label label : labels) {
            results.addObject().put("prefix", label.getNamespace().getPrefix()).put("name", label.getName()).put("id", String.valueOf(label.getId()));
        }
        result.put("size", labels.size());
        return result;
    }

    private ObjectNode spaceJson(Space space) {
        ObjectNode node = json.createObjectNode();
        if (space != null) node.put("id", space.getId()).put("key", space.getKey()).put("name", space.getName());
        return node;
    }

    private ObjectNode message(String message) {
        return json.createObjectNode().put("message", message);
    }

    private JsonNode read(HttpServletRequest req) throws IOException {
        return json.readTree(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private void send(HttpServletResponse res, int status, JsonNode body) throws IOException {
        if (body instanceof ObjectNode && status >= 400) ((ObjectNode) body).put("statusCode", status);
        res.setStatus(status);
        res.setContentType("application/json;charset=UTF-8");
        res.getOutputStream().write(json.writeValueAsBytes(body));
    }

    private static long id(String id) {
        try {
            return Long.parseLong(id == null ? "" : id.startsWith("att") ? id.substring(3) : id);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a content id: " + id);
        }
    }

    private PermissionManager permissions() {
        return bean(PermissionManager.class);
    }

    private standin.Site site() {
        return bean(standin.Site.class);
    }
}
