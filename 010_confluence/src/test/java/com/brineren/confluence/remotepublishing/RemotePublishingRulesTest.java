/*
 * Checks edge cases of remote publishing end to end on one running host that acts as both the
 * local and the remote Confluence, since every configuration points back at host().baseUrl().
 * Tests post or get the plug-in's action URLs and read the returned HTML, save pages in space DOC,
 * publish them through workflow runs, and then read the copies in space ADM with their
 * attachments. The tests treat an empty workflow result as success and a result starting with
 * "LOG:" as failure. The host is started once for the whole class, so configurations and pages
 * made by one test stay visible to the next.
 */
package com.brineren.confluence.remotepublishing;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.remotepublishing.utils.enums.DarkFeatureKey;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static com.brineren.confluence.remotepublishing.RemotePublishingJobsTest.addConfiguration;
import static com.brineren.confluence.remotepublishing.RemotePublishingJobsTest.credentials;
import static com.brineren.confluence.remotepublishing.RemotePublishingJobsTest.form;
import static com.brineren.confluence.remotepublishing.RemotePublishingJobsTest.runAsWorkflow;
import static org.junit.Assert.*;

/**
 * The rules, branches and error paths under the jobs: form validation and connection errors of the configuration
 * screen, republishing (changed and removed attachments, the parent page), unpublishing what was never published,
 * and the errors a workflow gets back.
 */
public class RemotePublishingRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        // The host is kept in RemotePublishingJobsTest's static field rather than in this class,
        // and every test reads it through host(). Because the host lives for the whole class, each
        // test gives its configuration and page titles names of its own.
        RemotePublishingJobsTest.host = Host.start(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        RemotePublishingJobsTest.host.close();
    }

    private static Host host() {
        return RemotePublishingJobsTest.host;
    }

    @Test
    public void invalidConfigurationIsRefusedWithFieldErrors() throws Exception {
        Host.Response refused = host().post("/spaces/remotepublishing/addspaceconfiguration.action", "admin", "application/x-www-form-urlencoded",
                form("key", "DOC", "configurationName", " my conf ", "configurationUser", "admin", "configurationPassword", "x"));
        // " my conf " trims to "my conf", which still has an inner space, so the name check fails.
        // The form also sends no URL field, so both field errors must appear in the same response.
        assertTrue(refused.body, refused.body.contains("The name must not contain spaces.") && refused.body.contains("Enter the URL of the remote Confluence."));
        // The refused configuration must not be added as a row of the configurations table.
        assertFalse(refused.body, refused.body.contains("<td>my conf</td>"));
        // " trimmed " has only outer spaces, so it passes the check and is listed trimmed, as
        // "trimmed".
        assertTrue(addConfiguration(" trimmed ", host().baseUrl(), "admin").body.contains("<td>trimmed</td>"));
    }

    @Test
    public void testOfUnreachableOrRefusingRemoteShowsTheError() throws Exception {
        // Port 1 on the loopback address serves as a remote that cannot be reached, and the URL is
        // echoed back in the error.
        addConfiguration("unreachable", "http://127.0.0.1:1", "admin");
        String unreachable = host().get("/spaces/remotepublishing/testspaceconfiguration.action?key=DOC&testConfigName=unreachable", "admin").body;
        assertTrue(unreachable, unreachable.contains("Configuration unreachable failed: The URL http://127.0.0.1:1 cannot be reached"));

        // The same host is the remote here, but with "wrong" in place of "admin". The expected
        // failure is then reported as the space ADM not existing.
        addConfiguration("badpassword", host().baseUrl(), "wrong");
        String refused = host().get("/spaces/remotepublishing/testspaceconfiguration.action?key=DOC&testConfigName=badpassword", "admin").body;
        // The message may come back with the quotes HTML-escaped or not, so both spellings are
        // accepted.
        assertTrue(refused, refused.contains("Configuration badpassword failed: space with key &#39;ADM&#39; does not exist")
                || refused.contains("Configuration badpassword failed: space with key 'ADM' does not exist"));
    }

    @Test
    public void republishFollowsAttachmentsAndParent() throws Exception {
        addConfiguration("rules", host().baseUrl(), "admin");
        AbstractPage parent = host().savePage("admin", "DOC", "Rules parent", "<p>parent</p>", "storage", null, null, false);
        AbstractPage child = host().savePage("admin", "DOC", "Rules child", "<p>child</p>", "storage", parent.getId(), null, false);
        host().attach("admin", child.getId(), "kept.txt", "text/plain", "one".getBytes(StandardCharsets.UTF_8), null);
        host().attach("admin", child.getId(), "dropped.txt", "text/plain", "gone".getBytes(StandardCharsets.UTF_8), null);
        // The parent is published first, so a remote "Rules parent" exists when the child is
        // published and can become its parent.
        runAsWorkflow(parent, "{remotepublish-page:rules}", null);
        runAsWorkflow(child, "{remotepublish-page:rules}", null);
        // The copies land in space ADM on the same host, and this object is read before the
        // republish below.
        Page remoteChild = (Page) host().page("ADM", "Rules child");
        assertEquals("Rules parent", remoteChild.getParent().getTitle());

        // Attaching kept.txt again gives it new content, and dropped.txt is then deleted locally.
        // The republish must therefore update one remote attachment and remove the other.
        host().attach("admin", child.getId(), "kept.txt", "text/plain", "two!".getBytes(StandardCharsets.UTF_8), null);
        AttachmentManager attachments = host().bean(AttachmentManager.class);
        attachments.removeAttachmentFromServer(attachments.getAttachment(child, "dropped.txt"));
        // An empty result means the republish succeeded.
        assertEquals("", runAsWorkflow(child, "{remotepublish-page:rules}", null).trim());

        // The remote attachments are looked up afresh through AttachmentManager, using the
        // remoteChild object read before the republish.
        assertNull(attachments.getAttachment(remoteChild, "dropped.txt"));
        assertEquals("two!", new String(attachments.getAttachmentData(attachments.getAttachment(remoteChild, "kept.txt")).readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void workflowGetsTheErrorsBack() throws Exception {
        AbstractPage page = host().savePage("admin", "DOC", "Rules errors", "<p>x</p>", "storage", null, null, false);
        // A configuration name that is unknown in space DOC is reported by name before anything is
        // sent.
        assertEquals("LOG: no remote publishing configuration 'missing' in space DOC", runAsWorkflow(page, "{remotepublish-page:missing}", null));
        // Without a configuration name, the credentials must come with the workflow run. A null
        // map gives this message.
        assertEquals("LOG: need to define remote publishing credentials", runAsWorkflow(page, "{remotepublish-page}", null));
        String wrongPassword = runAsWorkflow(page, "{remotepublish-page}", credentials("wrong"));
        // With a wrong password the remote is reached, and the run fails with the generic
        // publishing error.
        assertTrue(wrongPassword, wrongPassword.startsWith("LOG: There was an error while publishing content"));
        // The failed run must have left no page in ADM.
        assertNull(host().page("ADM", "Rules errors"));
        // nothing was published: removing is a no-op, and the history macro shows nothing
        assertEquals("", runAsWorkflow(page, "{remoteremove-page}", credentials("admin")).trim());
        // With no publish ever recorded, the history macro renders nothing.
        assertEquals("", host().renderWiki("admin", page, "{publish-history-info:publishDate}").trim());
    }

    @Test
    public void historyMacroRefusesAnUnknownField() throws Exception {
        AbstractPage page = host().savePage("admin", "DOC", "Rules history", "<p>h</p>", "storage", null, null, false);
        runAsWorkflow(page, "{remotepublish-page}", credentials("admin"));
        // "author" is not a field the macro knows, so it renders an error naming it. After the
        // successful publish above, publishDate renders text that is not empty.
        assertTrue(host().renderWiki("admin", page, "{publish-history-info:author}").contains("Unknown Information type: author"));
        assertFalse(host().renderWiki("admin", page, "{publish-history-info:publishDate}").trim().isEmpty());
    }

    @Test
    public void applicationLinkConfigurationPublishesThroughTheLink() throws Exception {
        // The APP_LINK dark feature is on only for this test. The finally block switches it off
        // again, because the other tests share the same host.
        host().bean(DarkFeatureManager.class).enableFeatureForAllUsers(DarkFeatureKey.APP_LINK.getKey());
        try {
            // Links space DOC to space ADM through an application link that points back at this
            // host with admin credentials.
            host().bean(EntityLinkService.class).addEntityLink(host().site().space("DOC"),
                    new EntityLink("ADM", "Administration space", new ApplicationLink("self", URI.create(host().baseUrl()), "admin", "admin")));
            // The form names only the link's space key, with no URL, user or password. The listed
            // row shows the linked space's name.
            String added = host().post("/spaces/remotepublishing/addspaceconfiguration.action", "admin", "application/x-www-form-urlencoded",
                    form("key", "DOC", "configurationType", "applink", "configurationName", "vialink", "configurationEntityLinkKey", "ADM")).body;
            assertTrue(added, added.contains("<td>vialink</td><td>Administration space</td><td>true</td>"));

            AbstractPage page = host().savePage("admin", "DOC", "Rules via link", "<p>linked</p>", "storage", null, null, false);
            // Null credentials are passed and the configuration holds none, yet the publish
            // succeeds through the link.
            assertEquals("", runAsWorkflow(page, "{remotepublish-page:vialink}", null).trim());
            assertEquals("<p>linked</p>", host().page("ADM", "Rules via link").getBodyAsString());
        } finally {
            host().bean(DarkFeatureManager.class).disableFeatureForAllUsers(DarkFeatureKey.APP_LINK.getKey());
        }
    }

    @Test
    public void drawIoRevisionFollowsTheRemoteDiagram() throws Exception {
        addConfiguration("diagrams", host().baseUrl(), "admin");
        // Locally the macro says revision 3, while the attachment "flow" is attached twice. After
        // two publishes the remote attachment is at version 2, and the remote macro's revision
        // must read 2, not 3.
        String body = "<ac:structured-macro ac:name=\"drawio\"><ac:parameter ac:name=\"diagramName\">flow</ac:parameter>"
                + "<ac:parameter ac:name=\"revision\">3</ac:parameter></ac:structured-macro>";
        AbstractPage page = host().savePage("admin", "DOC", "Rules diagram", body, "storage", null, null, false);
        host().attach("admin", page.getId(), "flow", "application/vnd.jgraph.mxfile", "<mxfile/>".getBytes(StandardCharsets.UTF_8), null);
        runAsWorkflow(page, "{remotepublish-page:diagrams}", null);
        host().attach("admin", page.getId(), "flow", "application/vnd.jgraph.mxfile", "<mxfile>2</mxfile>".getBytes(StandardCharsets.UTF_8), null);
        assertEquals("", runAsWorkflow(page, "{remotepublish-page:diagrams}", null).trim());

        AbstractPage remote = host().page("ADM", "Rules diagram");
        AttachmentManager attachments = host().bean(AttachmentManager.class);
        assertEquals(2, attachments.getAttachment(remote, "flow").getVersion());
        // Spaces are stripped before matching, so the check does not depend on how the storage
        // format is laid out.
        assertTrue(remote.getBodyAsString(), remote.getBodyAsString().replace(" ", "").contains("ac:name=\"revision\">2<"));
        // The page object returned by savePage still carries the local body with revision 3.
        assertTrue(page.getBodyAsString().contains(">3<"));
    }

    @Test
    public void failedRepublishLeavesTheLocalDiagramAsItWas() throws Exception {
        // credentials("user") is then overridden so that both the local and the remote user are
        // "user".
        Map<String, String> reviewer = credentials("user");
        reviewer.put("user", "user");
        reviewer.put("remoteuser", "user");
        String body = "<ac:structured-macro ac:name=\"drawio\"><ac:parameter ac:name=\"diagramName\">chart</ac:parameter>"
                + "<ac:parameter ac:name=\"revision\">3</ac:parameter></ac:structured-macro>";
        AbstractPage page = host().savePage("admin", "DOC", "Rules kept diagram", body, "storage", null, null, false);
        host().attach("admin", page.getId(), "chart", "application/vnd.jgraph.mxfile", "<mxfile/>".getBytes(StandardCharsets.UTF_8), null);
        // The first publish as "user" succeeds and creates the remote page with its diagram.
        assertEquals("", runAsWorkflow(page, "{remotepublish-page}", reviewer).trim());
        // only admin may now edit the remote page, so the reviewer's second publish fails
        host().bean(ContentPermissionManager.class).addContentPermission(ContentPermission.createUserPermission(ContentPermission.EDIT_PERMISSION,
                host().bean(UserAccessor.class).getUserByName("admin")), host().page("ADM", "Rules kept diagram"));
        // The second publish fails after the permission change. The local page is then read again,
        // and its body, including revision 3, must equal the body that was saved.
        assertTrue(runAsWorkflow(page, "{remotepublish-page}", reviewer).startsWith("LOG: There was an error while publishing content"));
        assertEquals(body, host().page("DOC", "Rules kept diagram").getBodyAsString());
    }
}
