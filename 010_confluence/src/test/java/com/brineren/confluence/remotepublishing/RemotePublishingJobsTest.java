/*
 * Integration tests that run the plug-in inside one Host started before the class and closed after
 * it. The remote Confluence is the host itself. Publishing is set up either as a stored space
 * configuration, which addConfiguration creates and a macro names such as p17, or as workflow
 * properties built by credentials. runAsWorkflow then renders the action macros in execute mode
 * and returns either the HTML or the action log. The tests use their own configuration names and
 * page titles because all of them share one host.
 */
package com.brineren.confluence.remotepublishing;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.themes.persistence.PersistentDecoratorDao;
import com.brineren.confluence.remotepublishing.config.RemotePublishingConfigurationManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;
import standin.MarkupRenderer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/**
 * The jobs of the remote publishing plug-in, run through the host. The remote Confluence is the host itself
 * (its REST API), so what is published lands in the host's space ADM.
 */
public class RemotePublishingJobsTest {
    static final String PLUGIN = "com.brineren.remotepublishing";
    /**
     * Shared by every test method; whatever one test creates stays visible to the others.
     */
    static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = Host.start(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.close();
    }

    /**
     * Builds a urlencoded body from alternating names and values. For example, form("key", "DOC",
     * "a", "b c") gives key=DOC&a=b+c. Only the values are encoded, and an odd number of arguments
     * throws ArrayIndexOutOfBoundsException.
     */
    static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(java.net.URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /**
     * Stores a configuration for local space DOC through the admin form, with remote user admin
     * and remote space ADM. Only the name, the URL and the password vary between calls.
     */
    static Host.Response addConfiguration(String name, String url, String password) throws Exception {
        return host.post("/spaces/remotepublishing/addspaceconfiguration.action", "admin", "application/x-www-form-urlencoded",
                form("key", "DOC", "configurationName", name, "configurationUrl", url, "configurationUser", "admin",
                        "configurationPassword", password, "configurationSpace", "ADM"));
    }

    /** Renders the wiki markup on the page as the workflow runs its actions: execute mode, with these workflow properties. */
    static String runAsWorkflow(AbstractPage page, String wiki, Map<String, String> publishingProperties) throws Exception {
        return host.asUser("admin", () -> {
            PageContext context = page.toPageContext();
            // These two parameters are what the macros see when a workflow runs them: the execute
            // flag, and optionally the publishing properties that take the place of a stored
            // configuration.
            context.addParam("com.brineren.execute", "yes");
            if (publishingProperties != null) context.addParam("com.brineren.workflow.properties.publishing", publishingProperties);
            String html = host.bean(MarkupRenderer.class).convertWikiToXHtml(context, wiki);
            Object log = context.getParam("com.brineren.log");
            // When a macro recorded something under com.brineren.log, the log is returned with a
            // LOG: prefix instead of the HTML. That way a failed action shows up in an assertion
            // message rather than silently rendering empty.
            return log == null ? html : "LOG: " + log;
        });
    }

    /**
     * Workflow properties for publishing without a stored configuration: the host's own URL, user
     * admin and remote space ADM. Only the password varies, so a test can produce a rejected login
     * with "wrong".
     */
    static Map<String, String> credentials(String password) {
        Map<String, String> properties = new HashMap<>();
        properties.put("url", host.baseUrl());
        properties.put("user", "admin");
        properties.put("password", password);
        properties.put("space", "ADM");
        return properties;
    }

    @Test
    public void manageSpaceConfigurations() throws Exception {
        Host.Response added = addConfiguration("p16", host.baseUrl(), "admin");
        assertEquals(200, added.status);
        assertTrue(added.body, added.body.contains("<td>p16</td><td>" + host.baseUrl() + "</td><td>admin</td><td>ADM</td>"));

        // Runs the configuration test action for p16 and expects its result text to confirm that
        // the remote space is reachable.
        Host.Response tested = host.get("/spaces/remotepublishing/testspaceconfiguration.action?key=DOC&testConfigName=p16", "admin");
        assertTrue(tested.body, tested.body.contains("id=\"test-result\">Configuration p16: the remote space can be reached"));

        host.get("/spaces/remotepublishing/removespaceconfiguration.action?key=DOC&configurationName=p16", "admin");
        // The configuration bean is fetched from the plug-in by name to confirm the removal took
        // effect in storage, not only on the rendered screen.
        RemotePublishingConfigurationManager configurations = (RemotePublishingConfigurationManager) host.bean(PLUGIN, "remotePublishingConfigurationManager");
        assertNull(configurations.getSpaceConfiguration("DOC", "p16"));
    }

    @Test
    public void publishAndUnpublishPage() throws Exception {
        addConfiguration("p17", host.baseUrl(), "admin");
        AbstractPage local = host.savePage("admin", "DOC", "P17 page", "<p>first</p>", "storage", null, null, false);
        host.label("admin", local.getId(), "shared", false);
        host.attach("admin", local.getId(), "notes.txt", "text/plain", "v1".getBytes(StandardCharsets.UTF_8), "first notes");

        // An empty render means no log entry was written, so the publish ran without a recorded
        // error. The body, the label and the attachment are then checked on the copy in ADM.
        assertEquals("", runAsWorkflow(local, "{remotepublish-page:p17}", null).trim());
        Page remote = (Page) host.page("ADM", "P17 page");
        assertEquals("<p>first</p>", remote.getBodyAsString());
        assertEquals("shared", remote.getLabels().stream().map(Label::getName).collect(Collectors.joining(",")));
        Attachment remoteNotes = host.bean(AttachmentManager.class).getAttachment(remote, "notes.txt");
        assertEquals("v1", new String(host.bean(AttachmentManager.class).getAttachmentData(remoteNotes).readAllBytes(), StandardCharsets.UTF_8));

        // Saving with the page id and a null title updates the same local page. Republishing must
        // update the existing remote page, which is why its version is expected to be 2 rather
        // than a new page appearing.
        host.savePage("admin", null, null, "<p>second</p>", "storage", null, local.getId(), false);
        assertEquals("", runAsWorkflow(local, "{remotepublish-page:p17}", null).trim());
        remote = (Page) host.page("ADM", "P17 page");
        assertEquals("<p>second</p>", remote.getBodyAsString());
        assertEquals(2, remote.getVersion());

        // With purge=true the remote copy is deleted and then removed from the trash. The lookup
        // by title and the lookup by id both come back null.
        runAsWorkflow(local, "{remoteremove-page:p17|purge=true}", null);
        assertNull(host.page("ADM", "P17 page"));
        assertNull(host.site().get(remote.getId()));
    }

    @Test
    public void checkRemoteCredentialsFromPage() throws Exception {
        AbstractPage page = host.page("DOC", "Home");
        String ok = runAsWorkflow(page, "{remote-publishing-test}", credentials("admin"));
        assertTrue(ok, ok.contains("success!") && ok.contains("confirmed that the user can write into space"));
        // The same render with a wrong password must show the message for an unreachable or
        // unreadable space instead of success.
        String failed = runAsWorkflow(page, "{remote-publishing-test}", credentials("wrong"));
        assertTrue(failed, failed.contains("does not exist, or user not allowed to view the space"));
    }

    @Test
    public void showLastRemotePublishInfo() throws Exception {
        AbstractPage local = host.savePage("admin", "DOC", "P19 page", "<p>history</p>", "storage", null, null, false);
        // The history macro renders empty before any publish. After one publish through workflow
        // credentials it shows the published title; the tags are stripped before comparing.
        assertEquals("", host.renderWiki("admin", local, "{publish-history-info:title}").trim());
        runAsWorkflow(local, "{remotepublish-page}", credentials("admin"));
        assertEquals("P19 page", host.renderWiki("admin", local, "{publish-history-info:title}").replaceAll("<[^>]+>", "").trim());
    }

    @Test
    public void decoratorsOverriddenAtStart() {
        // Checks that the page decorator of space DOC, which the test expects to be overridden
        // when the host starts, wraps the body in the main-content div.
        assertTrue(host.bean(PersistentDecoratorDao.class).get("DOC", "decorators/page.vmd").getBody().contains("<div id=\"main-content\">$body</div>"));
    }
}
