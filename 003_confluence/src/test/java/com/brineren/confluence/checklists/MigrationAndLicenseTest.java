/*
 * Checks how wiki markup of the checklist macros converts to storage format, and what is shown
 * while no licence is installed. toStorage calls XhtmlContent.convertWikiToStorage with a fresh
 * page context, so the tests look only at the returned markup. Each macro's unnamed first
 * parameter becomes a named one (name, heading, label or attribute), and a parameter given by name
 * takes precedence over the unnamed one. The select test also saves the converted markup and
 * renders it, to show that the options written in the body survive the conversion.
 */
package com.brineren.confluence.checklists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.brineren.confluence.checklists.license.ChecklistLicenseManager;
import java.util.ArrayList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

/** Wiki markup of the macros becomes storage format with named parameters; the licence state and its message. */
public class MigrationAndLicenseTest {
    private static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = ChecklistMacroTest.start("com.brineren.checklists");
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    private static String toStorage(String wiki) {
        // The ArrayList receives the conversion warnings; nothing reads it afterwards.
        return host.bean(XhtmlContent.class).convertWikiToStorage(wiki, new DefaultConversionContext(new PageContext()), new ArrayList<>());
    }

    @Test
    public void unnamedParametersBecomeNamedOnes() {
        String storage = toStorage("{checklist:Tasks}{checklist-column:Notes|type=text}{checklist-label:Done}{checklist}{checklist-attribute:Owner}");
        assertTrue(storage, storage.contains("<ac:parameter ac:name=\"name\">Tasks</ac:parameter>"));
        assertTrue(storage.contains("<ac:parameter ac:name=\"heading\">Notes</ac:parameter>"));
        assertTrue(storage.contains("<ac:parameter ac:name=\"label\">Done</ac:parameter>"));
        assertTrue(storage.contains("<ac:parameter ac:name=\"attribute\">Owner</ac:parameter>"));
    }

    @Test
    public void namedParametersWin() {
        String storage = toStorage("{checklist-label:Done|label=finished}{checklist:Tasks|name=Mine}");
        assertTrue(storage.contains("<ac:parameter ac:name=\"label\">finished</ac:parameter>"));
        // Because name=Mine is given explicitly, the unnamed Tasks must not appear as the name
        // parameter.
        assertFalse(storage.contains("<ac:parameter ac:name=\"name\">Tasks</ac:parameter>"));
    }

    @Test
    public void migratedSelectColumnKeepsItsOptions() throws Exception {
        AbstractPage plan = host.savePage("admin", "DOC", "Migrated", "", "wiki", null, null, false);
        host.savePage("admin", "DOC", "Migrated row", "row", "wiki", plan.getId(), null, false);
        // The option lines, value|text, sit in the body of checklist-select and must still be
        // there after conversion to render as options.
        String storage = toStorage("{checklist:Tasks}\n{checklist-select:Status}\nopen|Open\ndone|Finished\n{checklist-select}\n{checklist}");
        host.savePage("admin", null, null, storage, "storage", null, plan.getId(), false);
        String html = host.get(plan.getUrlPath(), "admin").body;
        assertTrue(html, html.contains("<option value=\"open\">Open</option>"));
        assertTrue(html.contains("<option value=\"done\">Finished</option>"));
    }

    @Test
    public void withoutLicenceTheChecklistSaysSo() throws Exception {
        ChecklistLicenseManager licence = host.bean("com.brineren.checklists", ChecklistLicenseManager.class);
        assertFalse(licence.isLicensed());
        assertFalse(licence.isDevelopmentMode());
        // The message is the i18n text for com.brineren.checklists.license.none wrapped in an
        // error div; trim removes the whitespace around it.
        assertEquals("<div class=\"error\">" + host.i18n("com.brineren.checklists.license.none") + "</div>", licence.getLicenseMessageHtml().trim());
        host.savePage("admin", "DOC", "Licensed", "{checklist}{checklist}", "wiki", null, null, false);
        // Viewing a page that holds a checklist shows the same licence text.
        assertTrue(host.get("/display/DOC/Licensed", "admin").body.contains(host.i18n("com.brineren.checklists.license.none")));
    }
}
