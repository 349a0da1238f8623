/*
 * Checks the checklist-log macro and the reading of values kept in the older 1.0 property storage.
 * start records one fixed history for the class: admin sets Status to open and then closed and
 * adds the label done, then user sets Owner to uma. The log tests render wiki markup against that
 * page and look for those entries. The storage tests write a value under the property key
 * com.brineren.checklist-attribute:DueDate and read it back as Due Date, so the space in the
 * attribute name is not part of that key. Whether the old property is emptied after the read
 * depends on whether the reader may edit the page.
 */
package com.brineren.confluence.checklists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.checklists.content.ComalaPropertiesSetManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

/** The change history of the values and labels set through the checklist, and the 1.0 storage. */
public class ChangeLogTest {
    private static Host host;
    private static Page page;

    @BeforeClass
    public static void start() throws Exception {
        host = ChecklistMacroTest.start("com.brineren.checklists");
        page = (Page) host.savePage("admin", "DOC", "Logged", "", "wiki", null, null, false);
        ChecklistManager manager = host.bean("com.brineren.checklists", ChecklistManager.class);
        // The setters run inside asUser so that each change is logged under that user, which is
        // what lets the history test find the name user next to Owner.
        host.asUser("admin", () -> {
            manager.setValue(page, "Status", "open");
            manager.setValue(page, "Status", "closed");
            manager.addLabel(page, new Label("done"));
            return null;
        });
        host.asUser("user", () -> {
            manager.setValue(page, "Owner", "uma");
            return null;
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    private static String render(String wiki) throws Exception {
        return host.renderWiki("admin", page, wiki);
    }

    @Test
    public void historyListsEveryChangeWithUserAndValues() throws Exception {
        String html = render("{checklist-log}");
        assertTrue(html, html.contains("Status") && html.contains("closed"));
        assertTrue(html.contains("user") && html.contains("Owner") && html.contains("uma"));
        assertTrue(html.contains("done (label)"));
    }

    @Test
    public void historyOfNamedValuesNewestFirstAndLimited() throws Exception {
        // maxentries=1 with the default order keeps only the newest Status entry, closed, so
        // neither open nor the Owner change to uma appears.
        String html = render("{checklist-log:Status|format=newvalue|maxentries=1}");
        assertTrue(html, html.contains("closed"));
        assertFalse(html.contains("open"));
        assertFalse(html.contains("uma"));
        // With mostrecentfirst=false the older entry open must come before closed.
        html = render("{checklist-log:Status|format=newvalue|mostrecentfirst=false}");
        assertTrue(html.indexOf("open") < html.indexOf("closed"));
        assertFalse(html, html.contains("open*"));
    }

    @Test
    public void unknownFormatOrPageIsAnError() throws Exception {
        assertTrue(render("{checklist-log:format=fancy}").contains("format can only be one of"));
        assertTrue(render("{checklist-log:page=Nowhere}").contains("page Nowhere does not exist"));
    }

    @Test
    public void valueOfTheOneZeroStorageMovesIntoMetadata() throws Exception {
        ComalaPropertiesSetManager properties = host.bean("com.brineren.checklists", ComalaPropertiesSetManager.class);
        properties.setTextProperty(page, "com.brineren.checklist-attribute:DueDate", "monday");
        ChecklistManager manager = host.bean("com.brineren.checklists", ChecklistManager.class);
        // The first read returns monday and the next assertion finds the old property empty, so
        // the value has moved; the later read as user still finds it in its new place.
        assertEquals("monday", host.asUser("admin", () -> manager.getValue(page, "Due Date")));
        assertEquals("", properties.getTextProperty(page, "com.brineren.checklist-attribute:DueDate"));
        assertEquals("monday", host.asUser("user", () -> manager.getValue(page, "Due Date")));
    }

    @Test
    public void valueOfTheOneZeroStorageStaysWhenReadByAUserWhoMayNotEdit() throws Exception {
        Page locked = (Page) host.savePage("admin", "DOC", "Locked", "", "wiki", null, null, false);
        // An edit permission for admin alone keeps user from editing Locked, so user's read must
        // leave the old property in place, and admin's read afterwards still returns monday.
        host.bean(ContentPermissionManager.class).addContentPermission(ContentPermission.createUserPermission(
                ContentPermission.EDIT_PERMISSION, host.bean(UserAccessor.class).getUserByName("admin")), locked);
        host.bean("com.brineren.checklists", ComalaPropertiesSetManager.class)
                .setTextProperty(locked, "com.brineren.checklist-attribute:DueDate", "monday");
        ChecklistManager manager = host.bean("com.brineren.checklists", ChecklistManager.class);
        assertEquals("monday", host.asUser("user", () -> manager.getValue(locked, "Due Date")));
        assertEquals("monday", host.asUser("admin", () -> manager.getValue(locked, "Due Date")));
    }
}
