/*
 * Checks list features on one Host started for the class. The host holds a list page, a child task
 * page labelled done, and LIST, a JSON list. Each test renders the list macro as wiki markup or
 * calls a REST resource as admin, then checks the HTML, the JSON, the saved pages or the search
 * index. Pages created by one test remain for the later ones.
 */
package com.brineren.confluence.adhoclists.lists;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The list jobs run from the host's start, as a user would run them. */
public class ListJobsTest {
    /**
     * Three columns: a read-only page link, a checkbox for the label done, and a read-only excerpt
     * headed Summary.
     */
    static final String LIST = "{\"name\":\"Tasks\",\"columns\":[{\"page\":{\"header\":\"Page\",\"type\":\"VIEWLINK\",\"readOnly\":true}},"
            + "{\"label\":{\"header\":\"Done\",\"labelName\":\"done\"}},{\"page\":{\"header\":\"Summary\",\"type\":\"EXCERPT\",\"readOnly\":true}}]}";
    private static Host host;
    private static AbstractPage listPage;
    private static AbstractPage task;

    @BeforeClass
    public static void start() throws Exception {
        host = Host.start(0);
        listPage = host.savePage("admin", "DOC", "Task overview", "<p>list</p>", "storage", null, null, false);
        // Saved as a child of the list page, so a list with parent=@self on that page shows this
        // task as a row.
        task = host.savePage("admin", "DOC", "Fix login", "<p>Fix it</p>", "storage", listPage.getId(), null, false);
        host.label("admin", task.getId(), "done", false);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    @Test
    public void listMacroShowsTheChildPagesWithTheirLabels() throws Exception {
        String html = host.renderWiki("admin", listPage, "{adhoclist:parent=@self}\n" + LIST + "\n{adhoclist}");
        // the Summary (excerpt) column shows the page's excerpt, here none, not its body
        assertTrue(html, html.contains(">Fix login</a>") && html.contains("checked") && !html.contains("Fix it"));
    }

    @Test
    public void listBodyStartingWithANonBreakingSpaceShowsTheList() throws Exception {
        // A leading non-breaking space must not stop the body from being read as the list.
        String html = host.renderWiki("admin", listPage, "{adhoclist:parent=@self}\n\u00A0" + LIST + "\n{adhoclist}");
        assertTrue(html, html.contains(">Fix login</a>"));
    }

    @Test
    public void listsOnOnePageKeepTheirOwnPredefinedRows() throws Exception {
        AbstractPage page = host.savePage("admin", "DOC", "Two lists", "<p>x</p>", "storage", null, null, false);
        String html = host.renderWiki("admin", page, taskList("Shopping", "Buy milk") + "\n\n" + taskList("Chores", "Wash car"));
        // Cuts the HTML from the last list table onward, so the check sees only the second list,
        // which must hold its own row and not the first list's.
        String chores = html.substring(html.lastIndexOf("adhoc-list-table"));
        assertTrue(html, html.contains("Buy milk") && chores.contains("Wash car") && !chores.contains("Buy milk"));
    }

    private static String taskList(String name, String row) {
        return "{adhoclist:parent=@self}\n{\"name\":\"" + name + "\",\"rows\":[\"" + row + "\"],\"columns\":[{\"task\":{\"header\":\"Task\"}}]}\n{adhoclist}";
    }

    @Test
    public void listDesignerGivesTheListAndItsColumnForms() throws Exception {
        // The list must come back as JSON that carries the done label column.
        Host.Response list = host.get("/rest/adhoccanvas/1.0/lists/" + listPage.getId() + "/get?name=Task%20list", "admin");
        assertTrue(list.toString(), list.body.contains("\"labelName\":\"done\""));
        Host.Response form = host.get("/rest/adhoccanvas/1.0/lists/form/new", "admin");
        assertTrue(form.toString(), form.body.contains("value=\"selectlabel\""));
    }

    @Test
    public void addsAPageAsARowOfTheList() throws Exception {
        // The body wraps LIST as a JSON string under checklist, together with the new page's
        // excerpt. The query gives the parent, the label to add and the title.
        Host.Response r = host.post("/rest/adhoccanvas/1.0/lists/DOC/addpage?pageId=" + listPage.getId() + "&filterLabels=task&title=Write%20docs",
                "admin", "application/json", "{\"checklist\":" + quote(LIST) + ",\"excerpt\":\"The docs\"}");
        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("Write docs"));
        assertTrue(host.page("DOC", "Write docs").getLabels().toString().contains("task"));
        assertTrue(host.get("/display/DOC/Write%20docs", "admin").body.contains("<p>The docs</p>"));
        // Asks for the first ten rows under the list page. hasMore false shows that all of them
        // fit in one call.
        Host.Response rows = host.post("/rest/adhoccanvas/1.0/lists/rows?spaceKey=DOC&start=0&count=10&parent=" + listPage.getId(),
                "admin", "application/json", LIST);
        assertTrue(rows.toString(), rows.body.contains("Write docs") && rows.body.contains("\"hasMore\":false"));
        // Adds templateName to the list JSON by string replacement. The new page must then start
        // with the excerpt, followed by the template text, and carry a notes label.
        host.post("/rest/adhoccanvas/1.0/lists/DOC/addpage?pageId=" + listPage.getId() + "&filterLabels=task&title=Kickoff", "admin", "application/json",
                "{\"checklist\":" + quote(LIST.replace("\"Tasks\",", "\"Tasks\",\"templateName\":\"Meeting notes\",")) + ",\"excerpt\":\"Plan it\"}");
        AbstractPage kickoff = host.page("DOC", "Kickoff");
        assertTrue(kickoff.getBodyAsString() + kickoff.getLabels(), kickoff.getBodyAsString().startsWith("<p>Plan it</p><p>Attendees") && kickoff.getLabels().toString().contains("notes"));
    }

    @Test
    public void ticksALabelCellInPlace() throws Exception {
        AbstractPage page = host.savePage("admin", "DOC", "Tick me", "<p>x</p>", "storage", null, null, false);
        Host.Response r = host.post("/rest/adhoccanvas/1.0/lists/label/" + page.getId() + "/toggle?label=done&labels=todo", "admin", "application/json", "");
        // Any 2xx status passes.
        assertTrue(r.toString(), r.status / 100 == 2);
        assertTrue(host.page("DOC", "Tick me").getLabels().toString().contains("done"));
        // With renderWikiMarkup=true, the response must contain the text of the bold wiki value.
        Host.Response value = host.post("/rest/adhoccanvas/1.0/lists/metadata/" + page.getId() + "/set?valueName=owner&renderWikiMarkup=true",
                "admin", "application/json", "*Ada*");
        assertTrue(value.toString(), value.body.contains("Ada"));
    }

    @Test
    public void indexesTheListValuesOfAPage() throws Exception {
        AbstractPage page = host.savePage("admin", "DOC", "Owned page", "<p>x</p>", "storage", null, null, false);
        host.post("/rest/adhoccanvas/1.0/lists/metadata/" + page.getId() + "/set?valueName=owner", "admin", "application/json", "*Grace*");
        // Exactly one hit, this page, shows that setting the value indexes the page under the
        // owner field.
        SearchResults hits = host.bean(SearchManager.class).search(new ContentSearch(new TextFieldQuery("owner", "Grace", BooleanOperator.AND), null, 0, 0));
        assertEquals(1, hits.size());
        assertEquals("Owned page", hits.iterator().next().getDisplayTitle());
    }

    @Test
    public void spaceListsPageShowsPopularLabels() throws Exception {
        Host.Response r = host.get("/spaces/adhoccanvas/lists.action?key=DOC", "admin");
        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("done"));
        assertFalse(r.body, r.body.contains("Error"));
        // a space that the user may not view is refused
        assertEquals(403, host.get("/spaces/adhoccanvas/lists.action?key=ADM", "guest").status);
    }

    static String quote(String s) {
        // Escapes backslashes before quotes, so the backslash added before each quote is not
        // doubled again. For example, a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
