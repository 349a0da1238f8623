package com.brineren.confluence.boards;

import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.mail.Email;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.service.NotificationService;
import com.brineren.confluence.adhoclists.boards.notification.AdhocCanvasNotificationService;
import com.brineren.confluence.adhoclists.mywork.NotificationServiceAccessor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

import javax.mail.Multipart;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The board jobs run from the host's start, as a user would run them. */
public class BoardJobsTest {
    private static Host host;
    private static AbstractPage board;

    @BeforeClass
    public static void start() throws Exception {
        host = Host.start(0);
        host.savePage("admin", "DOC", "Write tests", "<p>tests</p>", "storage", null, null, false);
        host.label("admin", host.page("DOC", "Write tests").getId(), "todo", false);
        board = host.savePage("admin", "DOC", "Sprint", "<p>board</p>", "storage", null, null, false);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    @Test
    public void wikiMacroShowsBundledBoardWithLabelledPages() throws Exception {
        String html = host.renderWiki("admin", board, "{adhocboard:name=Task board}");
        assertTrue(html, html.contains("To do") && html.contains("Write tests") && html.contains("Done"));
    }

    @Test
    public void xhtmlMacroHandsTheBoardToTheFrontEndReadOnlyWithoutLicence() throws Exception {
        // The same board as storage-format XHTML: the output must carry the board as JSON with the
        // caption "In progress", and a read-only flag.
        String html = host.renderStorage("admin", board,
                "<ac:structured-macro ac:name=\"adhocboard\" ac:macro-id=\"m1\"><ac:parameter ac:name=\"name\">Task board</ac:parameter></ac:structured-macro>");
        assertTrue(html, html.contains("\"caption\":\"In progress\"") && html.contains("data-readonly=\"true\""));
    }

    @Test
    public void loadsTheCardsOfTheContainers() throws Exception {
        // The board definition travels as a JSON string inside the request JSON, hence quote().
        // startIndex 0 asks for the first batch of cards.
        Host.Response r = host.post("/rest/boards/1.0/boards/" + board.getId() + "/cards", "admin", "application/json",
                "{\"boardMarkup\":" + quote(boardJson()) + ",\"startIndex\":0}");
        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("Write tests"));
    }

    /**
     * The 20-second timeout bounds this test, which saves 503 pages.
     */
    @Test(timeout = 20000)
    public void boardWithADepthOverMoreThanAPageOfSearchResultsShowsTheChildren() throws Exception {
        AbstractPage backlog = host.savePage("admin", "DOC", "Backlog", "<p>board</p>", "storage", null, null, false);
        AbstractPage epic = host.savePage("admin", "DOC", "Epic", "<p>x</p>", "storage", backlog.getId(), null, false);
        host.label("admin", epic.getId(), "backlog", false);
        // Adds 501 stories under Epic, all labelled backlog. Epic sits at depth 1 below Backlog
        // and the stories at depth 2, so depth=1 must keep Epic and drop every Story.
        for (int i = 0; i < 501; i++) {
            host.label("admin", host.savePage("admin", "DOC", "Story " + i, "<p>x</p>", "storage", epic.getId(), null, false).getId(), "backlog", false);
        }
        String html = host.renderWiki("admin", backlog, "{adhocboard:name=B|parent=@self|depth=1}\n" + boardJson().replace("todo", "backlog") + "\n{adhocboard}");
        assertTrue(html, html.contains("Epic") && !html.contains("Story 0"));
    }

    @Test
    public void addsUpdatesAndDeletesTextCards() throws Exception {
        String api = "/rest/boards/1.0/boards/" + board.getId();
        // A text card is named by its body and container, not by an id.
        Host.Response added = host.post(api + "/card", "admin", "application/json", "{\"body\":\"Buy milk\",\"containerId\":\"todo\"}");
        assertEquals(added.toString(), 200, added.status);
        // update-card takes a pair: the card as it was, then the card as it becomes. The response
        // carries the new body.
        Host.Response updated = host.post(api + "/update-card", "admin", "application/json",
                "[{\"body\":\"Buy milk\",\"containerId\":\"todo\"},{\"body\":\"Buy *oat* milk\",\"containerId\":\"todo\"}]");
        assertTrue(updated.toString(), updated.body.contains("\"body\":\"Buy *oat* milk\""));
        assertTrue(cards().contains("Buy *oat* milk"));
        Host.Response deleted = host.call("DELETE", api + "/card", "admin", "application/json", "{\"body\":\"Buy *oat* milk\",\"containerId\":\"todo\"}");
        assertEquals(deleted.toString(), 200, deleted.status);
        assertTrue(!cards().contains("oat"));
    }

    @Test
    public void createsAPageAsACardWithTheContainerLabels() throws Exception {
        // The first line of the body becomes the page title, which the lookup below relies on. The
        // new page gets the label of its container.
        Host.Response r = host.call("PUT", "/rest/boards/1.0/boards/" + board.getId() + "/page", "admin", "application/json",
                "{\"body\":\"Plan release\\nWho does what\",\"containerId\":\"todo\"}");
        assertEquals(r.toString(), 200, r.status);
        AbstractPage page = host.page("DOC", "Plan release");
        assertTrue(page.getLabels().toString(), page.getLabels().toString().contains("todo"));
        Host.Response again = host.call("PUT", "/rest/boards/1.0/boards/" + board.getId() + "/page", "admin", "application/json",
                "{\"body\":\"Plan release\",\"containerId\":\"todo\"}");
        assertEquals(again.toString(), 409, again.status);
        // A template with no space. Passing its id as templateId makes the new page start from
        // that template's body.
        long template = host.bean(PageTemplateManager.class).getPageTemplate("Meeting notes", null).getId();
        host.call("PUT", "/rest/boards/1.0/boards/" + board.getId() + "/page?templateId=" + template, "admin", "application/json",
                "{\"body\":\"Weekly sync\",\"containerId\":\"todo\"}");
        assertTrue(host.page("DOC", "Weekly sync").getBodyAsString().contains("Attendees, decisions and actions."));
    }

    @Test
    public void movingAPageCardRelabelsThePage() throws Exception {
        AbstractPage page = host.savePage("admin", "DOC", "Review code", "<p>x</p>", "storage", null, null, false);
        host.label("admin", page.getId(), "todo", false);
        // The same page id is in both entries. The first names the container the card leaves and
        // the second the one it enters; notify=false sends no notices.
        Host.Response r = host.post("/rest/boards/1.0/boards/" + board.getId() + "/move-card?notify=false", "admin", "application/json",
                "[{\"id\":\"" + page.getId() + "\",\"containerId\":\"todo\"},{\"id\":\"" + page.getId() + "\",\"containerId\":\"done\"}]");
        assertTrue(r.toString(), r.status / 100 == 2);
        String labels = host.page("DOC", "Review code").getLabels().toString();
        // Moving swaps the page's labels: the target container's label is added and the source
        // container's label is removed.
        assertTrue(labels, labels.contains("done") && !labels.contains("todo"));
    }

    @Test
    public void aBoardUnderAParentPageTitledWithANumberShowsOnlyItsChildren() throws Exception {
        // The parent's title is digits only. The filter's "2024" must select this page by its
        // title, so Q1 plan shows and Write tests does not.
        AbstractPage year = host.savePage("admin", "DOC", "2024", "<p>year</p>", "storage", null, null, false);
        host.label("admin", host.savePage("admin", "DOC", "Q1 plan", "<p>q1</p>", "storage", year.getId(), null, false).getId(), "todo", false);
        // Adds the parent to the filter by rewriting the "depth":0 entry of boardJson().
        String markup = boardJson().replace("\"depth\":0", "\"depth\":0,\"parent\":\"2024\"");
        Host.Response r = host.post("/rest/boards/1.0/boards/" + board.getId() + "/cards", "admin", "application/json",
                "{\"boardMarkup\":" + quote(markup) + ",\"startIndex\":0}");
        assertTrue(r.toString(), r.body.contains("Q1 plan") && !r.body.contains("Write tests"));
    }

    @Test
    public void clearingABoardTakesThePersonalLabelOffItsPageCards() throws Exception {
        String api = "/rest/boards/1.0/boards/" + board.getId();
        // @user is the personal container key; the new page gets a label whose text contains user.
        host.call("PUT", api + "/page", "admin", "application/json", "{\"body\":\"Call the printer\",\"containerId\":\"@user\"}");
        assertTrue(host.page("DOC", "Call the printer").getLabels().toString(), host.page("DOC", "Call the printer").getLabels().toString().contains("user"));
        // Clearing a board whose only container is @user removes that label, which leaves the page
        // with no labels.
        Host.Response r = host.call("DELETE", api + "/clear-board", "admin", "application/json",
                "{\"name\":\"Mine\",\"type\":\"LABEL\",\"row\":[{\"column\":[{\"container\":[{\"key\":\"@user\",\"caption\":\"Mine\"}]}]}]}");
        assertEquals(r.toString(), 200, r.status);
        assertEquals("[]", host.page("DOC", "Call the printer").getLabels().toString());
    }

    @Test
    public void theBoardFrontEndOpensWithoutALanguageParameter() throws Exception {
        Host.Response r = host.get("/plugins/servlet/boards", "admin");
        assertEquals(r.toString(), 200, r.status);
    }

    @Test
    public void savesABoardOfASpaceAndListsTheExchange() throws Exception {
        // Saves boardJson() for space DOC with the extra label team, then reads it back by its
        // name B.
        Host.Response saved = host.post("/rest/adhoccanvas/1.0/boards/DOC/save?labels=team", "admin", "application/json", boardJson());
        assertEquals(saved.toString(), 200, saved.status);
        Host.Response read = host.get("/rest/adhoccanvas/1.0/boards/DOC/board?boardName=B", "admin");
        assertTrue(read.toString(), read.body.contains("\"caption\":\"Done\""));
        Host.Response bundled = host.get("/rest/adhoccanvas/1.0/exchange/boards/bundled-table", "admin");
        assertTrue(bundled.toString(), bundled.body.contains("Task board"));
        // the designer of a board in a space template, with the board's page template chosen
        long template = host.bean(PageTemplateManager.class).getPageTemplate("Review header", host.site().space("DOC")).getId();
        Host.Response designer = host.post("/rest/adhoccanvas/1.0/boards/" + template + "/edit", "admin", "application/json",
                boardJson().replace("\"type\"", "\"templateName\":\"" + template + "\",\"type\""));
        assertTrue(designer.toString(), designer.body.contains("<option value=\"" + template + "\" selected>Review header</option>"));
    }

    @Test
    public void rendersTheWikiOfABoardCardWithoutParagraphs() throws Exception {
        // The wiki text has a blank line between two words; the answer joins them with two br tags
        // instead of paragraph elements.
        Host.Response r = host.post("/rest/adhoccanvas/1.0/exchange/boards/wiki", "admin", "application/json", "{\"wiki\":\"one\\n\\ntwo\"}");
        assertTrue(r.toString(), r.body.contains("\"one<br/><br/>two\""));
    }

    @Test
    public void tellsTheWatchersOfTheBoardInTheirMyWorkInbox() throws Exception {
        moveAPageCardOnTheBoardThatUserWatches("Deploy");
        String inbox = host.bean(NotificationService.class).findAll("user").stream().map(Notification::getItemTitle).collect(Collectors.joining());
        assertTrue(inbox, inbox.contains("Deploy"));
    }

    @Test
    public void mailsTheWatchersOfTheBoardWithoutMyWork() throws Exception {
        // Without the My Work app the plug-in's probe for its classes fails; the host has them on its one class path,
        // so the probe answers here as it would then.
        Object service = host.bean("com.brineren.adhoccanvas", AdhocCanvasNotificationService.class);
        // The field is private, hence setAccessible; its value is kept so it can be put back
        // afterwards.
        Field accessor = service.getClass().getDeclaredField("notificationServiceAccessor");
        accessor.setAccessible(true);
        Object myWork = accessor.get(service);
        // The replacement throws ClassNotFoundException on every call, so the service takes its
        // mail path.
        accessor.set(service, (NotificationServiceAccessor) () -> { throw new ClassNotFoundException(NotificationService.class.getName()); });
        try {
            moveAPageCardOnTheBoardThatUserWatches("Release");
        } finally {
            // Restored in finally so that later tests see the original accessor even when the move
            // fails.
            accessor.set(service, myWork);
        }
        // Mail from earlier tests stays on the host, so only mail naming this page counts, and
        // exactly one is expected.
        List<Email> mail = host.mail().stream().filter(m -> m.getBody().contains("Release")).collect(Collectors.toList());
        assertEquals(mail.toString(), 1, mail.size());
        assertEquals("user@127.0.0.1", mail.get(0).getTo());
        assertEquals("Changes on a board", mail.get(0).getSubject());
        assertTrue(mail.get(0).getBody(), mail.get(0).getBody().contains("The page \"Release\" was moved from \"todo\" to \"done\"."));
        // the sender's avatar and the page icon go inline, as the parts that the body's images name
        Multipart icons = mail.get(0).getMultipart();
        assertEquals(2, icons.getCount());
        for (int i = 0; i < 2; i++) {
            // Content-ID values come in angle brackets. substring drops the first and last
            // character, so <a1> becomes a1, which the body must cite as cid:a1.
            String id = icons.getBodyPart(i).getHeader("Content-ID")[0];
            assertTrue(id, mail.get(0).getBody().contains("cid:" + id.substring(1, id.length() - 1)));
            // read() returns -1 on an empty stream, so each part must hold at least one byte.
            assertTrue(id, icons.getBodyPart(i).getInputStream().read() >= 0);
        }
    }

    private static void moveAPageCardOnTheBoardThatUserWatches(String title) throws Exception {
        AbstractPage page = host.savePage("admin", "DOC", title, "<p>x</p>", "storage", null, null, false);
        host.label("admin", page.getId(), "todo", false);
        host.bean(NotificationManager.class).addContentNotification(host.bean(UserAccessor.class).getUserByName("user"), board);
        Host.Response r = host.post("/rest/boards/1.0/boards/" + board.getId() + "/move-card?notify=true", "admin", "application/json",
                "[{\"id\":\"" + page.getId() + "\",\"containerId\":\"todo\"},{\"id\":\"" + page.getId() + "\",\"containerId\":\"done\"}]");
        assertTrue(r.toString(), r.status / 100 == 2);
    }

    @Test
    public void usersWhoMayNotEditTheBoardGetARestError() throws Exception {
        // A page that guest may not edit. The error must come back as a JSON body carrying the
        // status, as well as the HTTP status.
        AbstractPage restricted = host.page("ADM", "Admin home");
        Host.Response r = host.post("/rest/boards/1.0/boards/" + restricted.getId() + "/card", "guest", "application/json",
                "{\"body\":\"Sneak in\",\"containerId\":\"todo\"}");
        assertEquals(r.toString(), 403, r.status);
        assertTrue(r.body, r.body.contains("\"status\":403"));
        // An unknown page id answers 400, not 404.
        Host.Response missing = host.post("/rest/boards/1.0/boards/999999/card", "admin", "application/json", "{\"body\":\"x\",\"containerId\":\"todo\"}");
        assertEquals(missing.toString(), 400, missing.status);
    }

    private String cards() throws Exception {
        return host.post("/rest/boards/1.0/boards/" + board.getId() + "/cards", "admin", "application/json",
                "{\"boardMarkup\":" + quote(boardJson()) + ",\"startIndex\":0}").body;
    }

    /**
     * One row with two columns of one container each. A container key is the label that picks its
     * pages, caption is the heading, and the filter has depth 0.
     */
    static String boardJson() {
        return "{\"name\":\"B\",\"type\":\"LABEL\",\"filter\":{\"depth\":0},\"row\":[{\"column\":[{\"container\":[{\"key\":\"todo\",\"caption\":\"To do\"}]},"
                + "{\"container\":[{\"key\":\"done\",\"caption\":\"Done\"}]}]}]}";
    }

    static String quote(String s) {
        // Escapes backslashes before quotes, since the other order would double the backslash
        // added for each quote. For input a"b the result is "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
