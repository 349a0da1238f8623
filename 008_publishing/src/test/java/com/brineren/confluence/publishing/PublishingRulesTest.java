/*
 * Tests the rules the publishing jobs rely on, against the shared host that PublishingJobsTest
 * starts and stops once for the class. Each test makes its own spaces from a prefix, with keys
 * ending in D for the draft and P for the public space. It then drives the configuration manager,
 * the REST resources or the renderer and checks the status codes, message texts and JSON fields
 * that come back. Settings such as the allowed publishing spaces are changed on the shared host,
 * so a test that narrows them must put them back.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.publishing.api.PublishingManager;
import com.brineren.confluence.publishing.model.PublishingOption;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.MarkupRenderer;

import static org.junit.Assert.*;

/**
 * The rules the publishing jobs rest on: links between spaces, permissions, sync state and the reports' answers.
 */
public class PublishingRulesTest {

    @BeforeClass
    public static void start() throws Exception { PublishingJobsTest.start(); }

    @AfterClass
    public static void stop() throws Exception { PublishingJobsTest.stop(); }

    /**
     * Returns the spaces made for the prefix; in the tests, index 0 is the draft space (key prefix
     * + "D") and index 1 the public one.
     */
    static Space[] spaces(String prefix, boolean link) throws Exception { return PublishingJobsTest.spaces(prefix, link); }

    static DefaultPublishingConfigurationManager config() { return PublishingJobsTest.config(); }

    static void publish(AbstractPage page) throws Exception {
        // Publishes as admin; the lambda returns null only because the helper takes a
        // value-returning callback.
        PublishingJobsTest.as("admin", () -> {
            ((PublishingManager) PublishingJobsTest.host.bean("publishingManager")).publishPageWithoutCheckingPermissions(page, null, true);
            return null;
        });
    }

    @Test
    public void linksRefuseSelfAndLoops() throws Exception {
        Space[] s = spaces("RA", true);
        try {
            // Linking a space to itself must throw PublishingUserException with the
            // "publishing.space.same" text; reaching fail() means the link was accepted.
            config().linkSpacesToPublish("RAD", "RAD", null);
            fail();
        } catch (PublishingUserException e) {
            assertEquals(PublishingJobsTest.host.i18n("publishing.space.same"), e.getMessage());
        }
        // linking the public space back to its draft clears the loop
        config().setPublicSpace(s[1], s[0]);
        // After the reverse link, RAD no longer names a public space, while RAP now names RAD.
        assertNull(config().getPublicSpaceKey(s[0]));
        assertEquals("RAD", config().getPublicSpaceKey(s[1]));
    }

    @Test
    public void spaceOptionsNeedRightsAndPublishableSpace() throws Exception {
        spaces("RB", false);
        String options = PublishingJobsTest.REST + "/publishing/publish/space/";
        // An unknown space key answers 404 before any rights are checked.
        assertEquals(404, PublishingJobsTest.host.get(options + "NONE", "admin").status);
        // With only DOC allowed for publishing, RBD is refused with 403 and the not-allowed-space
        // text.
        config().setPublishingSpaces("DOC");
        try {
            var refused = PublishingJobsTest.host.get(options + "RBD", "admin");
            assertEquals(403, refused.status);
            assertEquals(PublishingJobsTest.host.i18n("publishing.space-publishing.not-allowed-space"), refused.body);
        } finally {
            // Restores "ANY" even when an assertion fails, because later tests share this
            // configuration.
            config().setPublishingSpaces("ANY");
        }
        // A plain user on an allowed space gets 403 with the general not-allowed text.
        var notAdmin = PublishingJobsTest.host.get(options + "DOC", "user");
        assertEquals(403, notAdmin.status);
        assertEquals(PublishingJobsTest.host.i18n("publishing.space-publishing.not-allowed"), notAdmin.body);
        // a space administrator outside the publishers group
        PublishingJobsTest.host.bean(SpacePermissionManager.class).savePermission(
                SpacePermission.createGroupSpacePermission(SpacePermission.ADMINISTER_SPACE_PERMISSION, PublishingJobsTest.host.bean(SpaceManager.class).getSpace("RBD"), "reviewers"));
        var notPublisher = PublishingJobsTest.host.get(options + "RBD", "user");
        assertEquals(403, notPublisher.status);
        // The refusal text must have its "{0}" placeholder filled in, not sent raw.
        assertFalse(notPublisher.body, notPublisher.body.contains("{0}"));
    }

    @Test
    public void syncStateFollowsEditsOfTheDraft() throws Exception {
        spaces("RC", true);
        AbstractPage child = PublishingJobsTest.host.page("RCD", "Child RC");
        publish(child);
        String info = PublishingJobsTest.REST + "/publishing/" + child.getId();
        // Right after publishing, the draft reports itself in sync with its copy.
        assertTrue(PublishingJobsTest.host.get(info, "admin").body.contains("\"syncState\":\"synchronised\""));
        // Saving new storage content to the draft turns its state to unsynchronised.
        PublishingJobsTest.host.savePage("admin", null, null, "<p>changed</p>", "storage", null, child.getId(), false);
        assertTrue(PublishingJobsTest.host.get(info, "admin").body.contains("\"syncState\":\"unsynchronised\""));
        // the public copy points back to its draft
        AbstractPage copy = PublishingJobsTest.host.page("RCP", "Child RC");
        assertTrue(PublishingJobsTest.host.get(PublishingJobsTest.REST + "/publishing/" + copy.getId(), "admin").body
                .contains("\"draftPageId\":" + child.getId()));
    }

    @Test
    public void publicReportAnswers() throws Exception {
        spaces("RD", true);
        PublishingJobsTest.spaces("RE", false);
        String report = PublishingJobsTest.REST + "/space/%s/public";
        // The RE spaces were made without a link, so RED has no public space and the report
        // answers 400.
        var missing = PublishingJobsTest.host.get(String.format(report, "RED"), "admin");
        assertEquals(400, missing.status);
        assertTrue(missing.body, missing.body.contains("has no public space"));
        publish(PublishingJobsTest.host.page("RDD", "Home RD"));
        publish(PublishingJobsTest.host.page("RDD", "Child RD"));
        var inSync = PublishingJobsTest.host.get(String.format(report, "RDD"), "admin");
        // nothing to publish: the resource answers 200 with a message
        assertTrue(inSync.body, inSync.body.contains("\"message\":\"The space RD public is in sync.\""));
        // For a guest, both the public report and the paged draft listing answer 404, not 403.
        assertEquals(404, PublishingJobsTest.host.get(String.format(report, "RDD"), "guest").status);
        assertEquals(404, PublishingJobsTest.host.get(PublishingJobsTest.REST + "/space/RDD/draft?index=0&limit=5", "guest").status);
    }

    @Test
    public void tooManyDeletionsStopThePublicReport() throws Exception {
        Space[] s = spaces("RF", true);
        // Turns on deletion in the destination for the draft space, so pages found only in the
        // public space count as pages to delete.
        config().setOption(s[0], PublishingOption.DELETEINDESTINATION, true);
        // Eleven pages exist only in RFP, so each of them would be deleted by the next publish.
        for (int i = 0; i < 11; i++) PublishingJobsTest.host.savePage("admin", "RFP", "Only public " + i, "", "storage", null, null, false);
        var answer = PublishingJobsTest.host.get(PublishingJobsTest.REST + "/space/RFD/public", "admin");
        assertEquals(answer.body, 400, answer.status);
        // The 400 answer lists the pages that would be deleted, such as "Only public 3".
        assertTrue(answer.body, answer.body.contains("Only public 3"));
    }

    @Test
    public void publishMacroActsOnlyWhenTheWorkflowRunsIt() throws Exception {
        spaces("RG", true);
        AbstractPage child = PublishingJobsTest.host.page("RGD", "Child RG");
        PageContext context = child.toPageContext();
        // Renders the {publish-page} macro as admin outside any publishing run.
        String html = PublishingJobsTest.as("admin", () -> PublishingJobsTest.host.bean(MarkupRenderer.class).convertWikiToXHtml(context, "{publish-page}"));
        // Once tags are stripped, the rendered output has no visible text.
        assertEquals("", html.replaceAll("<[^>]+>", "").trim());
        assertNull(context.getParam("com.brineren.user.message"));
        // No public copy was created, so the macro published nothing.
        assertNull(PublishingJobsTest.host.page("RGP", "Child RG"));
    }
}
