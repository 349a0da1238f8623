/*
 * Tests of what the plug-in adds to page views and related endpoints. They cover the hidden inputs
 * on a page with a workflow, and the remove and add workflow menu items shown according to whether
 * a page has one. They also cover a wiki macro's rendering, and the Slack message event that a
 * trigger sends once a matching plug-in is registered and Slack messages are enabled for the
 * space. Finally they check that the snapshot PDF export is blocked until its dark feature is
 * switched on. Pages go to DOC with titles kept distinct across tests.
 */
package com.brineren.confluence.webpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brineren.confluence.workflow.BehindLicenceCheck.pageWithWorkflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.util.List;
import java.util.Properties;

import org.junit.Test;

import standin.Host;

/** Hidden page markup for the front end, conditions of the page menu, wiki macros, Slack, snapshot PDF. */
public class PageViewTest extends HostBehindLicenceCheck {
    /**
     * Key that scopes host.bean lookups to the plug-in's beans.
     */
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    /**
     * The tests assume this markup starts at Editing and has a Review state.
     */
    static final String MARKUP = BehindLicenceCheck.SIMPLE_WORKFLOW_WITH_TASKS;

    @Test
    public void pageViewCarriesTheHiddenStatusAndSettings() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Viewed page", MARKUP);
        // The page is viewed by its URL in DOC, with the spaces in the title written as +.
        String view = host.get("/display/DOC/Viewed+page", "admin").body;
        // The hidden input carries the current state, Editing, for the front end.
        assertTrue(view, view.contains("<input type=\"hidden\" id=\"stateName\" value=\"Editing\"/>"));
        assertTrue(view.contains("<input type=\"hidden\" id=\"hasWorkflow\" value=\"true\"/>"));
        assertTrue(view.contains("<input type=\"hidden\" id=\"pluginKey\" value=\"com.brineren.workflow\"/>"));
    }

    @Test
    public void removeWorkflowIsOfferedOnlyOnPagesWithAWorkflow() throws Exception {
        pageWithWorkflow(host, "Menu page", MARKUP);
        host.savePage("admin", "DOC", "Menu plain", "<p>x</p>", "storage", null, null, false);
        assertTrue(host.get("/display/DOC/Menu+page", "admin").body.contains("id=\"workflow-remove\""));
        // A plain page must not offer the remove item.
        assertTrue(!host.get("/display/DOC/Menu+plain", "admin").body.contains("id=\"workflow-remove\""));
    }

    @Test
    public void addWorkflowIsOfferedOnlyOnPagesWithoutAWorkflow() throws Exception {
        pageWithWorkflow(host, "Add menu page", MARKUP);
        host.savePage("admin", "DOC", "Add menu plain", "<p>x</p>", "storage", null, null, false);
        assertTrue(!host.get("/display/DOC/Add+menu+page", "admin").body.contains("id=\"workflow-add\""));
        assertTrue(host.get("/display/DOC/Add+menu+plain", "admin").body.contains("id=\"workflow-add\""));
    }

    @Test
    public void latestPageContextMacroRendersItsBody() throws Exception {
        AbstractPage page = host.page("DOC", "Home");
        // The body is expected back wrapped in two paragraph elements, exactly as written here.
        assertEquals("<p><p>hello world</p></p>", host.renderWiki("admin", page, "{latest-page-context}hello world{latest-page-context}"));
    }

    @Test
    public void triggerSendsASlackMessageEventWhenTheSlackAppIsThere() throws Exception {
        // A dynamic proxy answers for the other plug-in: getKey gives its key, isEnabled gives
        // true, hashCode gives 1 and every other method gives null.
        Plugin slackApp = (Plugin) java.lang.reflect.Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[] {Plugin.class},
                (proxy, method, args) -> method.getName().equals("getKey") ? "com.brineren.confluence.nextup"
                        : method.getName().equals("isEnabled") ? Boolean.TRUE : method.getName().equals("hashCode") ? 1 : null);
        host.bean(PluginAccessor.class).addPlugin(slackApp);
        // Slack messages are off by default: the space administrator switches them on for the space
        host.get("/spaces/savespacenotifications.action?key=DOC&spaceNotificationsModetaskAssigned=DEFAULT&spaceNotificationsModetaskPageWatcher=DEFAULT"
                + "&spaceNotificationsModeapprovalAssigned=DEFAULT&spaceNotificationsModestateExpired=DEFAULT&spaceNotificationsModereadConfirmation=DEFAULT"
                + "&spaceNotificationsModeslackNotification=ENABLED", "admin");
        // Inserts, just before the closing {workflow}, a trigger on entering Review that sends a
        // Slack message to user.
        String markup = MARKUP.replace("{workflow}", "{trigger:statechanged|state=Review}\n{send-slack-user:user=user|subject=Please review}The page waits for you{send-slack-user}\n{trigger}\n{workflow}");
        // Passing the text from "{workflow:" onward drops anything that comes before the workflow
        // macro.
        AbstractPage page = pageWithWorkflow(host, "DOC", "Slack page", "<p>x</p>", markup.substring(markup.indexOf("{workflow:")));
        // Events are cleared so that only events caused by the state change below are counted.
        host.clearEvents();
        host.post("/rest/cw/1/state/" + page.getId() + "/change", "admin", "application/json", "{\"name\":\"Review\"}");
        // Slack messages are captured as Properties events, and exactly one is expected.
        List<Properties> messages = host.events(Properties.class);
        assertEquals(messages.toString(), 1, messages.size());
        assertEquals(String.valueOf(page.getId()), messages.get(0).getProperty("page_id"));
        assertTrue(messages.get(0).getProperty("message").contains("The page waits for you"));
        // The users property must hold user's key string, read inside host.asUser from the current
        // user in the thread-local.
        assertEquals(host.asUser("user", () -> com.atlassian.confluence.user.AuthenticatedUserThreadLocal.get().getKey().getStringValue()),
                messages.get(0).getProperty("users"));
    }

    @Test
    public void snapshotPdfNeedsItsDarkFeature() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Snapshot page", MARKUP);
        String path = "/plugins/servlet/workflows/snapshot/export?contentId=" + page.getId();
        // While the feature is off, even admin gets 403.
        assertEquals(403, host.get(path, "admin").status);
        host.bean(com.atlassian.sal.api.features.DarkFeatureManager.class).enableFeatureForAllUsers("brineren.workflows.snapshots");
        try {
            Host.Response pdf = host.get(path, "admin");
            assertEquals(pdf.toString(), 200, pdf.status);
            // The body must start with the PDF header; the failure message shows at most its first
            // 300 characters.
            assertTrue(pdf.body.substring(0, Math.min(300, pdf.body.length())), pdf.body.startsWith("%PDF"));
            // A content id that matches no page gives 404.
            assertEquals(404, host.get("/plugins/servlet/workflows/snapshot/export?contentId=424242", "admin").status);
        } finally {
            // Runs in finally so that the feature is off again for later tests, whatever the
            // assertions did.
            host.bean(com.atlassian.sal.api.features.DarkFeatureManager.class).disableFeatureForAllUsers("brineren.workflows.snapshots");
        }
    }
}
