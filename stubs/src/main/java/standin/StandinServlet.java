/*
 * Answers /standin/: any request under /outgoing is recorded through the host and answered with an
 * empty JSON object, whoever the user is. Next come the reads that accept any method: the
 * operations page, login, logout, and JSON lists of recorded mail, event class names, job ids and
 * outgoing requests. Every other operation must be a POST. It acts as the user the filter
 * authenticated and hands the request parameters to Host methods, answering in JSON. A
 * SecurityException becomes 403 and an IllegalArgumentException 400, which includes a number
 * parameter that does not parse. A missing os_username shows the login form with 200 and a wrong
 * password shows it with 401; after a good login only a destination starting with "/" is followed.
 */
package standin;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * /standin/...: what Confluence's own screens do, as the logged-in user, each publishing the event Confluence
 * publishes: login, logout, page (create or edit), label, comment, attach, trash (an attachment), job (run now), and the lists mail,
 * events, jobs and requests (what arrived at /standin/outgoing/...).
 */
class StandinServlet extends HttpServlet {
    private final Host host;
    private final ObjectMapper json = new ObjectMapper();

    StandinServlet(Host host) { this.host = host; }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String op = req.getPathInfo() == null ? "/" : req.getPathInfo();
        if (op.startsWith("/outgoing")) {
            host.recordOutgoing(req.getMethod(), op.substring("/outgoing".length()) + (req.getQueryString() == null ? "" : "?" + req.getQueryString()), new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            send(res, 200, Map.of());
            return;
        }
        ConfluenceUser u = AuthenticatedUserThreadLocal.get();
        String user = u == null ? null : u.getName();
        boolean post = "POST".equals(req.getMethod());
        try {
            switch (op) {
                case "/":
                    page(res, user);
                    return;
                case "/login":
                    login(req, res);
                    return;
                case "/logout":
                    req.getSession().removeAttribute(Web.SESSION_USER);
                    res.sendRedirect("/");
                    return;
                case "/mail":
                    send(res, 200, host.mail().stream().map(m -> Map.of("to", String.valueOf(m.getTo()), "subject", String.valueOf(m.getSubject()), "body", String.valueOf(m.getBody())))
                            .collect(Collectors.toList()));
                    return;
                case "/events":
                    send(res, 200, host.events().stream().map(e -> e.getClass().getName()).collect(Collectors.toList()));
                    return;
                case "/jobs":
                    send(res, 200, host.bean(SchedulerService.class).getJobIds().stream().map(String::valueOf).collect(Collectors.toList()));
                    return;
                case "/requests":
                    send(res, 200, host.outgoing().stream().map(r -> Map.of("method", r[0], "path", r[1], "body", r[2])).collect(Collectors.toList()));
                    return;
                default:
            }
            if (!post) {
                res.sendError(405, "POST " + op);
                return;
            }
            switch (op) {
                case "/page": {
                    String id = req.getParameter("id");
                    String parent = req.getParameter("parentId");
                    AbstractPage page = host.savePage(user, req.getParameter("space"), req.getParameter("title"), req.getParameter("body"),
                            req.getParameter("format"), parent == null || parent.isEmpty() ? null : Long.valueOf(parent),
                            id == null || id.isEmpty() ? null : Long.valueOf(id), "blogpost".equals(req.getParameter("type")));
                    send(res, 200, Map.of("id", page.getId(), "title", page.getTitle(), "version", page.getVersion(), "url", page.getUrlPath()));
                    return;
                }
                case "/label": {
                    Label label = host.label(user, Long.parseLong(req.getParameter("pageId")), req.getParameter("label"), "true".equals(req.getParameter("remove")));
                    send(res, 200, Map.of("label", label.toString(), "removed", "true".equals(req.getParameter("remove"))));
                    return;
                }
                case "/comment": {
                    Comment comment = host.comment(user, Long.parseLong(req.getParameter("pageId")), req.getParameter("body"));
                    send(res, 200, Map.of("id", comment.getId()));
                    return;
                }
                case "/attach": {
                    String contentType = req.getContentType() == null ? "" : req.getContentType();
                    byte[] data = contentType.startsWith("application/x-www-form-urlencoded") || contentType.startsWith("multipart/")
                            ? String.valueOf(req.getParameter("data")).getBytes(StandardCharsets.UTF_8) : req.getInputStream().readAllBytes();
                    String type = req.getParameter("contentType") != null ? req.getParameter("contentType") : "application/octet-stream";
                    Attachment a = host.attach(user, Long.parseLong(req.getParameter("pageId")), req.getParameter("name"), type, data, req.getParameter("comment"));
                    send(res, 200, Map.of("id", a.getId(), "version", a.getVersion(), "url", a.getDownloadPath()));
                    return;
                }
                case "/trash": {
                    host.trashAttachment(user, Long.parseLong(req.getParameter("pageId")), req.getParameter("name"));
                    send(res, 200, Map.of("trashed", req.getParameter("name")));
                    return;
                }
                case "/job": {
                    JobRunnerResponse response = host.runJob(req.getParameter("key"));
                    if (response == null) send(res, 404, Map.of("error", "No job " + req.getParameter("key")));
                    else send(res, 200, Map.of("outcome", response.getRunOutcome().name(), "message", String.valueOf(response.getMessage())));
                    return;
                }
                default:
                    res.sendError(404, "No operation " + op);
            }
        } catch (SecurityException e) {
            send(res, 403, Map.of("error", e.getMessage()));
        } catch (IllegalArgumentException e) {
            send(res, 400, Map.of("error", String.valueOf(e.getMessage())));
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void login(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String name = req.getParameter("os_username");
        String destination = req.getParameter("os_destination");
        if (name != null && host.checkPassword(name, req.getParameter("os_password"))) {
            req.getSession().setAttribute(Web.SESSION_USER, name);
            host.bean(com.atlassian.event.api.EventPublisher.class).publish(new com.atlassian.confluence.event.events.security.LoginEvent(
                    this, name, req.getSession().getId(), req.getRemoteHost(), req.getRemoteAddr()));
            if (destination != null && destination.startsWith("/")) res.sendRedirect(destination);
            else send(res, 200, Map.of("user", name));
            return;
        }
        res.setStatus(name == null ? 200 : 401);
        res.setContentType("text/html;charset=UTF-8");
        res.getWriter().write("<!DOCTYPE html><html><body><h1>Log in</h1>" + (name == null ? "" : "<p>Wrong user name or password.</p>")
                + "<form method=\"post\" action=\"/standin/login\"><input type=\"hidden\" name=\"os_destination\" value=\""
                + HtmlUtil.htmlEncode(destination == null ? "/" : destination) + "\">User <input name=\"os_username\"> Password "
                + "<input type=\"password\" name=\"os_password\"> <button>Log in</button></form></body></html>");
    }

    private void page(HttpServletResponse res, String user) throws IOException {
        StringBuilder out = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Host operations</title></head><body>")
                .append("<p>").append(user == null ? "<a href=\"/standin/login\">Log in</a>" : "Logged in as " + HtmlUtil.htmlEncode(user)
                        + " (<a href=\"/standin/logout\">log out</a>)").append(" | <a href=\"/\">Spaces</a></p>");
        form(out, "page", "Create or edit a page", "space", "title", "body", "format (wiki|storage)", "parentId", "id (to edit)", "type (page|blogpost)");
        form(out, "label", "Add or remove a label", "pageId", "label", "remove (true|false)");
        form(out, "comment", "Comment", "pageId", "body");
        form(out, "attach", "Attach a file", "pageId", "name", "contentType", "comment", "data");
        form(out, "trash", "Delete an attachment", "pageId", "name");
        form(out, "job", "Run a job now", "key");
        out.append("<p><a href=\"/standin/jobs\">Jobs</a> | <a href=\"/standin/mail\">Recorded mail</a> | <a href=\"/standin/events\">Events</a> | ")
                .append("<a href=\"/standin/requests\">Outgoing requests</a></p></body></html>");
        res.setContentType("text/html;charset=UTF-8");
        res.getWriter().write(out.toString());
    }

    private static void form(StringBuilder out, String op, String title, String... fields) {
        out.append("<h2>").append(title).append("</h2><form method=\"post\" action=\"/standin/").append(op).append("\">");
        for (String field : fields) {
            String name = field.contains(" ") ? field.substring(0, field.indexOf(' ')) : field;
            out.append(HtmlUtil.htmlEncode(field)).append(" <input name=\"").append(name).append("\"> ");
        }
        out.append("<button>").append(op).append("</button></form>");
    }

    private void send(HttpServletResponse res, int status, Object body) throws IOException {
        res.setStatus(status);
        res.setContentType("application/json;charset=UTF-8");
        json.writeValue(res.getWriter(), body instanceof Map ? new LinkedHashMap<>((Map<?, ?>) body) : body instanceof List ? body : body);
    }
}
