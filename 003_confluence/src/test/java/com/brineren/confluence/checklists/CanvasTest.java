/*
 * Renders a checklist with usecanvas=true on a Plan page whose one child is Write intro, with both
 * the checklists and the canvas plug-ins started, and checks the HTML that comes back. start
 * builds one Host and the two pages for the whole class. Each test calls view, which rewrites
 * Plan's storage content and fetches the page as admin, so no test depends on what an earlier one
 * left on the page. The last test shows that a filter the canvas path lacks produces an error div
 * followed by the classic grid table.
 */
package com.brineren.confluence.checklists;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

/** With the canvas plug-in enabled, usecanvas=true hands the checklist to the canvas plug-in's list macro. */
public class CanvasTest {
    private static Host host;
    private static AbstractPage plan;

    @BeforeClass
    public static void start() throws Exception {
        // Both plug-in keys go in one comma-separated string, which ChecklistMacroTest.start
        // passes on as the standin.plugins property.
        host = ChecklistMacroTest.start("com.brineren.checklists,com.brineren.adhoccanvas");
        plan = host.savePage("admin", "DOC", "Plan", "", "storage", null, null, false);
        host.savePage("admin", "DOC", "Write intro", "intro", "wiki", plan.getId(), null, false);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    /**
     * The caller's parameters are placed before usecanvas, and the body always holds one
     * checklist-label column headed Done, so every expected header row ends in <th>Done</th>.
     */
    private static String view(String checklistParams) throws Exception {
        host.savePage("admin", null, null, "<ac:structured-macro ac:name=\"checklist\">" + checklistParams
                + "<ac:parameter ac:name=\"usecanvas\">true</ac:parameter><ac:rich-text-body>"
                + "<ac:structured-macro ac:name=\"checklist-label\"><ac:parameter ac:name=\"heading\">Done</ac:parameter></ac:structured-macro>"
                + "</ac:rich-text-body></ac:structured-macro>", "storage", null, plan.getId(), false);
        return host.get(plan.getUrlPath(), "admin").body;
    }

    @Test
    public void canvasListShowsTheChildPages() throws Exception {
        String html = view("<ac:parameter ac:name=\"name\">Tasks</ac:parameter>");
        assertTrue(html.contains("Write intro"));
        assertTrue(html.contains("<th>Tasks</th><th>Done</th>"));
        // The absence of the grid table shows the classic renderer did not draw this checklist.
        assertFalse(html.contains("<table class=\"grid\""));
    }

    @Test
    public void pagelinkFalseLeavesThePageColumnOutAsOnTheWikiPath() throws Exception {
        String html = view("<ac:parameter ac:name=\"name\">Tasks</ac:parameter><ac:parameter ac:name=\"pagelink\">false</ac:parameter>");
        // With pagelink false the Done column is the only header cell left.
        assertTrue(html.contains("<tr><th>Done</th></tr>"));
    }

    @Test
    public void debugShowsTheListMarkupAsPreformattedText() throws Exception {
        String html = view("<ac:parameter ac:name=\"name\">Tasks</ac:parameter><ac:parameter ac:name=\"debug\">true</ac:parameter>");
        assertTrue(html, html.contains("<pre>\n{adhoclist:parent=Plan}"));
    }

    @Test
    public void unsupportedFeatureFallsBackToTheClassicTableUnderAnError() throws Exception {
        String html = view("<ac:parameter ac:name=\"childrenonly\">true</ac:parameter>");
        assertTrue(html.contains("<div class='error'>'childrenonly' filter not supported"));
        assertTrue(html.contains("<table class=\"grid\""));
        assertTrue(html.contains("Write intro"));
    }
}
