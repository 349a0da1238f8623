/*
 * Drives the plug-in's cell-editing actions with form posts and checks where each value ends up.
 * Every request goes through call, which posts to /plugins/checklists/<action>.action with pageId
 * set to the Row child page and entityId set to the Plan page holding the checklist, followed by
 * that action's own parameters. Values stored in rows become metadata on Row, read back through
 * the MetadataSerializer bean. Values stored in the checklist sit on Plan under a key built from
 * the column and the row page. Label and select columns change Row's labels.
 */
package com.brineren.confluence.checklists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.utils.MetadataSerializer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

/** Cells edited in place through the plug-in's actions; values kept as page metadata. */
public class ChecklistActionTest {
    private static Host host;
    private static AbstractPage plan;
    private static AbstractPage row;

    @BeforeClass
    public static void start() throws Exception {
        host = ChecklistMacroTest.start("com.brineren.checklists");
        // Plan's checklist has an Owner input column with cols set, so the page renders a table in
        // which the first test can look for value="Ada".
        plan = host.savePage("admin", "DOC", "Plan", "{checklist}{checklist-input:heading=Owner|cols=9}{checklist}", "wiki", null, null, false);
        row = host.savePage("admin", "DOC", "Row", "row", "wiki", plan.getId(), null, false);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    private static Host.Response call(String user, String action, String params) throws Exception {
        return host.post("/plugins/checklists/" + action + ".action", user, "application/x-www-form-urlencoded",
                "pageId=" + row.getId() + "&entityId=" + plan.getId() + "&" + params);
    }

    private static String metadata(AbstractPage page, String name) {
        return host.bean("com.brineren.checklists", MetadataSerializer.class).getMetadataValue(page, name);
    }

    @Test
    public void inputCellIsStoredOnTheRowPageAndShownInTheTable() throws Exception {
        Host.Response response = call("admin", "changeInput", "columnKey=Owner&storeInRows=true&value=Ada");
        assertEquals(200, response.status);
        assertEquals("Ada", response.body.trim());
        assertEquals("Ada", metadata(row, "Owner"));
        assertTrue(host.get(plan.getUrlPath(), "admin").body.contains("value=\"Ada\""));
    }

    @Test
    public void labelCheckboxSendsTheOldState() throws Exception {
        // value is the checkbox state before the click: false adds the ready label, true removes
        // it again, leaving Row with no labels.
        call("admin", "changeLabel", "columnKey=ready&value=false");
        assertTrue(host.page("DOC", "Row").getLabels().contains(new Label("ready")));
        call("admin", "changeLabel", "columnKey=ready&value=true");
        assertTrue(host.page("DOC", "Row").getLabels().isEmpty());
    }

    @Test
    public void selectWithLabelOptionsSwapsTheLabel() throws Exception {
        // optionIds lists the options that act as labels; choosing closed after open leaves only
        // closed, and an empty value then removes both.
        call("admin", "changeSelect", "columnKey=State&optionIds=open|closed&value=open");
        call("admin", "changeSelect", "columnKey=State&optionIds=open|closed&value=closed");
        assertEquals("[closed]", host.page("DOC", "Row").getLabels().toString());
        call("admin", "changeSelect", "columnKey=State&optionIds=open|closed&value=");
        assertTrue(host.page("DOC", "Row").getLabels().isEmpty());
    }

    @Test
    public void checklistStoredValuesLiveOnTheChecklistPageUnderTheRowKey() throws Exception {
        call("admin", "changeCheckbox", "columnKey=Checked&value=yes");
        // The key Checked.DOC:Row is the column key, a dot, then the row page's space key and
        // title.
        assertEquals("yes", metadata(plan, "Checked.DOC:Row"));
        assertEquals("yes", call("admin", "editWiki", "columnKey=Checked&storeInRows=false").body.trim());
        // Read as a text sort value, yes comes back upper-cased as YES.
        assertEquals("YES", call("admin", "getSortValue", "columnKey=Checked&columnType=text").body.trim());
    }

    @Test
    public void wikiInputAnswersWithTheRenderedValue() throws Exception {
        // %0A%0A is two encoded line feeds; they are kept as is in the metadata, and the reply
        // renders the value as two paragraphs.
        Host.Response response = call("admin", "setWikiInput", "columnKey=Notes&storeInRows=true&rows=3&cols=20&value=one%0A%0Atwo");
        assertEquals("one\n\ntwo", metadata(row, "Notes"));
        assertTrue(response.body, response.body.contains("<p>one</p><p>two</p>"));
    }

    @Test
    public void anonymousMayNotEditAndChangesNothing() throws Exception {
        // A null user posts without logging in; the response is not checked, only that no Guest
        // value was stored on Row.
        call(null, "changeInput", "columnKey=Guest&storeInRows=true&value=x");
        assertEquals(null, metadata(row, "Guest"));
    }
}
