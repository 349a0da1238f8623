/*
 * Renders the checklist macro and its column macros on a Plan page and checks the resulting HTML.
 * The @BeforeClass start builds one shared Host with the checklists plug-in and a Plan page with
 * two children: Write intro, whose body holds an excerpt, and Review, which carries the label
 * done. Most tests rewrite Plan's content through view and read the page back, so each one
 * supplies all the markup it needs. The static start(String) helper is also how the other test
 * classes of the package launch a Host with the plug-ins they name.
 */
package com.brineren.confluence.checklists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

/** The checklist macro and its column macros, in wiki markup and in storage format. */
public class ChecklistMacroTest {
    static Host host;
    static AbstractPage plan;
    static AbstractPage review;

    /**
     * Port 0 goes in as standin.port and the plug-in keys as standin.plugins; callers that need
     * more than one plug-in pass a comma-separated list.
     */
    public static Host start(String plugins) throws Exception {
        Properties p = new Properties();
        p.setProperty("standin.port", "0");
        p.setProperty("standin.plugins", plugins);
        return Host.start(p);
    }

    @BeforeClass
    public static void start() throws Exception {
        host = start("com.brineren.checklists");
        plan = host.savePage("admin", "DOC", "Plan", "", "wiki", null, null, false);
        host.savePage("admin", "DOC", "Write intro", "{excerpt}Short intro{excerpt} rest", "wiki", plan.getId(), null, false);
        review = host.savePage("admin", "DOC", "Review", "Body of the review", "wiki", plan.getId(), null, false);
        host.label("admin", review.getId(), "done", false);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    /**
     * Overwrites the content of page with the wiki markup (its id goes in the seventh argument,
     * with no space, title or parent), fetches the page as user and requires status 200 before
     * returning the body.
     */
    static String view(String user, AbstractPage page, String wiki) throws Exception {
        host.savePage("admin", null, null, wiki, "wiki", null, page.getId(), false);
        Host.Response response = host.get(page.getUrlPath(), user);
        assertEquals(200, response.status);
        return response.body;
    }

    @Test
    public void checklistShowsChildPagesWithLabelAndInputColumns() throws Exception {
        String html = view("admin", plan, "{checklist:Tasks}\n{checklist-label:Done}\n{checklist-input:heading=Owner|cols=20}\n{checklist}");
        assertTrue(html.contains(">Write intro</a>"));
        // Review is listed above Write intro even though it was saved after it.
        assertTrue(html.indexOf(">Review</a>") < html.indexOf(">Write intro</a>"));
        assertTrue(html.contains(">Owner</th>"));
        // The label checkbox carries the page id in its element id and data-page-id, the label as
        // its column key, and sort value 1 with checked because Review has the done label.
        assertTrue(html.contains("id=\"label_" + review.getId() + "_done\" data-page-id=\"" + review.getId() + "\" data-column-key=\"done\" data-sort-value=\"1\" checked"));
        assertFalse(html.contains("Error rendering macro"));
    }

    @Test
    public void everyColumnMacroAddsItsColumnInStorageFormat() throws Exception {
        // Owner is set on Review before rendering so that the checklist-metadata column has a
        // value to show, found later as <p>bob</p>.
        host.asUser("admin", () -> {
            ChecklistManager manager = host.bean("com.brineren.checklists", ChecklistManager.class);
            manager.setValue((Page) review, "Owner", "bob");
            return null;
        });
        // The body holds one of each column macro; pagelink false leaves out the page column
        // headed Tasks, which the later assertion on >Tasks</th> confirms.
        String storage = "<ac:structured-macro ac:name=\"checklist\"><ac:parameter ac:name=\"name\">Tasks</ac:parameter>"
                + "<ac:parameter ac:name=\"pagelink\">false</ac:parameter><ac:rich-text-body>"
                + column("checklist-select", "Status", "", "<ac:plain-text-body><![CDATA[open|Open\ndone|Finished]]></ac:plain-text-body>")
                + column("checklist-wikiinput", "Notes", "<ac:parameter ac:name=\"cols\">30</ac:parameter>", "")
                + column("checklist-wiki", "Wiki", "", "<ac:plain-text-body><![CDATA[in every row]]></ac:plain-text-body>")
                + column("checklist-excerpt", "Excerpt", "", "")
                + column("checklist-pagelink", "Edit", "<ac:parameter ac:name=\"destination\">edit</ac:parameter>", "")
                + column("checklist-include", "Content", "", "")
                + column("checklist-metadata", "Owner", "", "")
                + column("checklist-column", "Legacy", "<ac:parameter ac:name=\"type\">excerpt</ac:parameter>", "")
                + "</ac:rich-text-body></ac:structured-macro>";
        host.savePage("admin", null, null, storage, "storage", null, plan.getId(), false);
        String html = host.get(plan.getUrlPath(), "admin").body;
        for (String heading : new String[] {"Status", "Notes", "Wiki", "Excerpt", "Edit", "Content", "Owner", "Legacy"}) {
            assertTrue(heading, html.contains(">" + heading + "</th>"));
        }
        assertFalse(html.contains(">Tasks</th>"));
        assertTrue(html.contains("<option value=\"done\">Finished</option>"));
        assertTrue(html.contains("<textarea"));
        assertTrue(html.contains("<p>in every row</p>"));
        assertTrue(html.contains("Short intro"));
        assertTrue(html.contains("/pages/editpage.action?pageId=" + review.getId()));
        assertTrue(html.contains("Body of the review"));
        assertTrue(html.contains("<p>bob</p>"));
        assertFalse(html.contains("Error rendering macro"));
    }

    /**
     * Builds one column macro in storage format: the heading parameter first, then the extra
     * parameters and body, both already written as XML.
     */
    private static String column(String macro, String heading, String params, String body) {
        return "<ac:structured-macro ac:name=\"" + macro + "\"><ac:parameter ac:name=\"heading\">" + heading + "</ac:parameter>" + params + body
                + "</ac:structured-macro>";
    }

    @Test
    public void attributeMacroShowsTheStoredValueOfThePage() throws Exception {
        host.asUser("admin", () -> {
            host.bean("com.brineren.checklists", ChecklistManager.class).setValue((Page) review, "Due", "Friday");
            return null;
        });
        assertTrue(view("user", review, "Due: {checklist-attribute:Due}").contains("Due: Friday"));
    }
    @Test
    public void filtersPickTheRows() throws Exception {
        // label=done keeps only pages labelled done, so Review is listed and Write intro is not.
        String html = view("admin", plan, "{checklist:label=done|space=DOC}{checklist}");
        assertTrue(html.contains(">Review</a>"));
        assertFalse(html.contains(">Write intro</a>"));
        // checklabels with mutuallyexclusive=true turns the labels into one select column headed
        // Label, with done selected for Review.
        html = view("admin", plan, "{checklist:checklabels=todo,done|mutuallyexclusive=true}{checklist}");
        assertTrue(html, html.contains(">Label</th>"));
        assertTrue(html.contains("<option value=\"done\" selected>done</option>"));
    }

    @Test
    public void wrongParametersShowAnError() throws Exception {
        // Plan now carries selfie itself, so a checklist filtered on selfie would include its own
        // page, which the macro reports as an error.
        host.label("admin", plan.getId(), "selfie", false);
        assertTrue(view("admin", plan, "{checklist:label=selfie}{checklist}").contains("cannot contain the page it belongs to"));
        assertTrue(view("admin", plan, "{checklist:sort=size}{checklist}").contains("Invalid sort type size"));
        // An input column without cols produces an error message and no table at all.
        String html = view("admin", plan, "{checklist}{checklist-input:Owner}{checklist}");
        assertTrue(html.contains("cols not set in column Owner"));
        assertFalse(html.contains("<table"));
    }
}
