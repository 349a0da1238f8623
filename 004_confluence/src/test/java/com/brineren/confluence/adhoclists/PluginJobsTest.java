/*
 * Runs end-to-end checks against one Host that is started once for the class and stopped after it,
 * so every test shares its pages, settings and beans. Each test drives the plug-in through HTTP
 * calls made as a named user. It then checks the response body, the saved pages or a bean fetched
 * from the host. The hidden-lists test restores its setting in a finally block, so later tests
 * still see lists.
 */
package com.brineren.confluence.adhoclists;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.service.NotificationService;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The jobs of the plug-in around boards and lists: creation, settings, servlets, public API, housekeeping. */
public class PluginJobsTest {
    private static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = Host.start(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    @Test
    public void boardFrontEndPage() throws Exception {
        // The loc parameter asks for German, which is checked through the lang attribute. The page
        // must also carry the requesting user's name.
        Host.Response r = host.get("/plugins/servlet/boards?loc=de_DE", "user");
        assertTrue(r.toString(), r.status == 200 && r.body.contains("lang=\"de\"") && r.body.contains("username: \"user\""));
    }

    @Test
    public void createsABoardPageFromTheCreateDialog() throws Exception {
        // Posts the create dialog's form with a minimal board of one container, URL-encoded as the
        // markup field.
        Host.Response r = host.post("/plugins/adhoccanvas/createboard.action", "user", "application/x-www-form-urlencoded",
                "spaceKey=DOC&title=Kanban&markup=" + java.net.URLEncoder.encode("{\"name\":\"Kanban\",\"type\":\"LABEL\",\"row\":[{\"column\":[{\"container\":[{\"key\":\"todo\",\"caption\":\"To do\"}]}]}]}", "UTF-8"));
        assertTrue(r.toString(), r.status < 400);
        AbstractPage page = host.page("DOC", "Kanban");
        // On failure, the message lists every page title with its space, to show where the page
        // went if it is not under DOC.
        assertTrue(r + " " + host.site().all(AbstractPage.class).stream().map(p -> p.getTitle() + "@" + p.getSpaceKey()).collect(java.util.stream.Collectors.toList()), page != null);
        assertTrue(page.getBodyAsString(), page.getBodyAsString().contains("ac:name=\"adhocboard\""));
        assertTrue(page.getLabels().toString().contains("canvas-board"));
        String view = host.get("/display/DOC/Kanban", "user").body;
        // The view must show the container caption as JSON and no macro error, which shows that
        // the stored macro body parses.
        assertTrue(view, view.contains("\"caption\":\"To do\"") && !view.contains("Error rendering macro"));
        int pages = host.site().all(AbstractPage.class).size();
        // Without spaceKey the action answers 404. Comparing the page count before and after shows
        // that nothing was created.
        assertEquals(404, host.post("/plugins/adhoccanvas/createboard.action", "user", "application/x-www-form-urlencoded", "title=Nowhere&markup=%7B%7D").status);
        assertEquals(pages, host.site().all(AbstractPage.class).size());
    }

    @Test
    public void labelsTheNewBoardPageOnceItIsSaved() throws Exception {
        // Collects the ids of pages labelled while the create request runs.
        List<Long> labelledIds = new java.util.ArrayList<>();
        Object listener = new Object() {
            @EventListener
            public void onLabelAdded(LabelAddEvent event) { labelledIds.add(((AbstractPage) event.getLabelled()).getId()); }
        };
        // The listener is registered only around the request and removed in finally, so a failing
        // post leaves no listener on the shared host.
        host.bean(EventPublisher.class).register(listener);
        try {
            host.post("/plugins/adhoccanvas/createboard.action", "user", "application/x-www-form-urlencoded", "spaceKey=DOC&title=Retro&markup=%7B%7D");
        } finally {
            host.bean(EventPublisher.class).unregister(listener);
        }
        // Expects exactly one label event, on the new Retro page. A second event, or one on
        // another page, fails the comparison.
        assertEquals(List.of(host.page("DOC", "Retro").getId()), labelledIds);
    }

    @Test
    public void listsTheBoardsOfASpace() throws Exception {
        host.savePage("admin", "DOC", "Board page", boardMacro("Sprint"), "storage", null, null, false);
        Host.Response r = host.get("/spaces/adhoccanvas/boards.action?key=DOC", "admin");
        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("\"title\": \"Board page\""));
    }

    @Test
    public void adminSavesTheGlobalSettings() throws Exception {
        // Reads maxBoardRows back through the config manager bean to show that the post reached
        // storage.
        Host.Response r = host.post("/admin/adhoccanvas/saveconfig.action", "admin", "application/x-www-form-urlencoded",
                "maxBoardRows=7&maxListRows=9&showBoardSpaces=ANY&hideBoardSpaces=NONE&showListSpaces=ANY&hideListSpaces=NONE&metadataAccessorType=Default");
        assertEquals(r.toString(), 200, r.status);
        GlobalConfigManager config = (GlobalConfigManager) host.bean("com.brineren.adhoccanvas", "globalConfigManager");
        assertEquals(7, config.loadGlobalConfig().getMaxBoardRows());
        // The first post leaves out showMacroBody, so its checkbox must render unchecked. The
        // second post sends it and expects it checked.
        assertFalse(r.body, r.body.contains("name=\"showMacroBody\" value=\"true\" checked"));
        assertTrue(host.post("/admin/adhoccanvas/saveconfig.action", "admin", "application/x-www-form-urlencoded",
                "maxBoardRows=7&maxListRows=9&metadataAccessorType=Default&showMacroBody=true").body.contains("name=\"showMacroBody\" value=\"true\" checked"));
        assertEquals(403, host.get("/admin/adhoccanvas/config.action", "user").status);
    }

    @Test
    public void canvasPickerAsksAnonymousUsersToLogIn() throws Exception {
        Host.Response picker = host.get("/plugins/servlet/adhoccanvas/picker", "user");
        assertTrue(picker.toString(), picker.status == 200 && picker.body.contains("data-user=\"user\""));
        Host.Response anonymous = host.get("/plugins/servlet/adhoccanvas/picker", null);
        // An anonymous user passes if redirected or if the body mentions a login.
        assertTrue(anonymous.toString(), anonymous.status == 302 || anonymous.body.contains("login"));
    }

    @Test
    public void otherPluginsReadTheBoardOfAPage() throws Exception {
        AbstractPage page = host.savePage("admin", "DOC", "Team board", boardMacro("Team"), "storage", null, null, false);
        // Looks the bean up by name and reads the board parsed from the macro body, down to the
        // first container's caption.
        BoardServices services = (BoardServices) host.bean("boardServices");
        assertEquals("Team", services.getBoard(page).getName());
        assertEquals("To do", services.getBoard(page).getRows().get(0).getColumns().get(0).getContainers().get(0).getCaption());
    }

    @Test
    public void hiddenListsAreRefusedInThatSpace() throws Exception {
        try {
            // Hides lists in DOC. The finally block resets hideListSpaces to NONE.
            saveConfig("hideListSpaces=DOC");
            String html = host.renderWiki("admin", host.page("DOC", "Home"), "{adhoclist:name=Task list}");
            assertTrue(html, html.contains("not enabled in this space"));
            // The REST preview of a named list in the same space must be refused with 403,
            // matching the macro's refusal.
            assertEquals(403, host.get("/rest/adhoccanvas/1.0/lists/DOC/namedpreview?name=Task%20list", "admin").status);
        } finally {
            saveConfig("hideListSpaces=NONE");
        }
    }

    @Test
    public void welcomesAUserInMyWorkOnTheFirstLogin() throws Exception {
        // Logs in twice as the same user. One notification in the inbox shows that the welcome is
        // sent only on the first login.
        for (int i = 0; i < 2; i++) {
            host.post("/standin/login", null, "application/x-www-form-urlencoded", "os_username=guest&os_password=guest");
        }
        List<Notification> inbox = host.bean(NotificationService.class).findAll("guest");
        assertEquals(1, inbox.size());
        assertEquals("Welcome to boards and lists", inbox.get(0).getTitle());
    }

    @Test
    public void gathersUsageStatisticsForThePageHeader() throws Exception {
        assertTrue(host.runJob("boardsAnalyticsJobConfig").toString().contains("SUCCESS"));
        Host.Response page = host.get("/display/DOC/Home", "admin");
        assertTrue(page.body, page.body.contains("stats-"));
        // After the acknowledgement, the page must no longer carry the stats- marker.
        assertEquals(200, host.post("/rest/adhoccanvas/1.0/analytics/ack", "admin", "application/json", "").status);
        assertFalse(host.get("/display/DOC/Home", "admin").body.contains("stats-"));
    }

    private static void saveConfig(String change) throws Exception {
        // Posts a full settings form with fixed defaults and appends the field under test.
        // hideListSpaces is not among the defaults, so each caller supplies it.
        Host.Response r = host.post("/admin/adhoccanvas/saveconfig.action", "admin", "application/x-www-form-urlencoded",
                "maxBoardRows=20&maxListRows=20&showBoardSpaces=ANY&hideBoardSpaces=NONE&showListSpaces=ANY&metadataAccessorType=Default&" + change);
        assertEquals(r.toString(), 200, r.status);
    }

    /** A page body with a board macro whose body is the board. */
    static String boardMacro(String name) {
        // The CDATA section keeps the JSON board out of XML parsing. The name serves as both the
        // macro parameter and the board name.
        return "<ac:structured-macro ac:name=\"adhocboard\"><ac:parameter ac:name=\"name\">" + name + "</ac:parameter><ac:plain-text-body><![CDATA["
                + "{\"name\":\"" + name + "\",\"type\":\"LABEL\",\"row\":[{\"column\":[{\"container\":[{\"key\":\"todo\",\"caption\":\"To do\"}]}]}]}"
                + "]]></ac:plain-text-body></ac:structured-macro>";
    }

    @Test
    public void installRecordsTheBuild() {
        BandanaManager bandana = host.bean(BandanaManager.class);
        // String.valueOf lets the flag match whether it was stored as a string or as a Boolean.
        assertEquals("401", bandana.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "com.brineren.adhoccanvas.currentbuild"));
        assertEquals("true", String.valueOf(bandana.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "org.andya.confluence.plugins.metadata.unsafe")));
    }
}
