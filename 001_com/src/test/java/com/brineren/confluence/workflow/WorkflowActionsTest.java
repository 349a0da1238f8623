/*
 * Exercises each action that a label-driven trigger of one shared workflow runs on a page, and
 * checks the page, its metadata, restrictions, tasks, mail and events afterwards. Each test builds
 * a fresh page with MARKUP through pageWithWorkflow and adds, as admin, the one label its trigger
 * listens for. It then reads the result through host or through plugin beans fetched with
 * host.bean(PLUGIN, ...). The queued trigger, the snapshot and the PDF export only take effect
 * once the test runs the matching persistent queue job through host.runJob. Dark features switched
 * on for a test are switched off in a finally block, so later tests see them off.
 */
package com.brineren.confluence.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.mail.Email;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.RunOutcome;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.confluence.ipc.ValueAccessor;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportErrorEvent;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportSuccessEvent;
import com.brineren.confluence.workflow.tasks.DefaultPersistentQueueJob;
import com.brineren.workflow.TaskService;
import com.atlassian.sal.api.features.DarkFeatureManager;

import java.util.stream.Collectors;

import org.junit.Test;

import standin.Host;

/**
 * Trigger actions, the persistent queue jobs that run queued triggers and snapshots, the snapshot
 * download and the trigger of a deleted attachment.
 */
public class WorkflowActionsTest extends HostBehindLicenceCheck {
    /**
     * Plugin key given to host.bean so that beans of the workflow plugin are looked up; beans of
     * the host itself, such as DarkFeatureManager, are fetched without it.
     */
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    /**
     * Each trigger fires on adding one distinct label, so a test picks the action it checks by the
     * label string it passes to host.label. For example "meta" stores admin under Owner and then
     * removes the meta label itself, while "count" stores 1.4 and increments it. Only the "queued"
     * trigger has queue=true, and the last trigger reacts to an attachment being removed rather
     * than to a label.
     */
    static final String MARKUP = "{workflow:name=Actions}\n"
            + "{state:Open|taskable=true}{state}\n{state:Done|final=true}{state}\n"
            + "{trigger:labeladded|label=mail}\n{send-email:user=user|subject=Review @pagetitle@}Please review @page@.{send-email}\n{trigger}\n"
            + "{trigger:labeladded|label=queued|queue=true}\n{set-label:processed}\n{trigger}\n"
            + "{trigger:labeladded|label=comment}\n{add-comment}Looked at it.{add-comment}\n{trigger}\n"
            + "{trigger:labeladded|label=meta}\n{set-metadata:Owner}admin{set-metadata}\n{remove-label:meta}\n{trigger}\n"
            + "{trigger:labeladded|label=count}\n{set-metadata:Count}1.4{set-metadata}\n{increment-metadata:Count}\n{trigger}\n"
            + "{trigger:labeladded|label=blankstep}\n{set-metadata:Release}2.9{set-metadata}\n{increment-metadata:Release|increment=}\n{trigger}\n"
            + "{trigger:labeladded|label=restrict}\n{add-restriction:type=Edit|user=admin}\n{trigger}\n"
            + "{trigger:labeladded|label=unrestrict}\n{remove-restriction:type=Edit|user=admin}\n{trigger}\n"
            + "{trigger:labeladded|label=viewers}\n{set-restrictions:type=View|user=admin}\n{set-label:viewers-set}\n{trigger}\n"
            + "{trigger:labeladded|label=due}\n{set-state-expiry:duedate=P2D}\n{trigger}\n"
            + "{trigger:labeladded|label=done}\n{complete-task:Check}\n{trigger}\n"
            + "{trigger:labeladded|label=segment}\n{include-segment:append=true}Appendix of @pagetitle@{include-segment}\n{trigger}\n"
            + "{trigger:labeladded|label=snap}\n{create-snapshot}\n{trigger}\n"
            + "{trigger:labeladded|label=pdf}\n{pdf-export:template=Documentation}\n{trigger}\n"
            + "{trigger:attachmentremoved}\n{set-label:lost}\n{trigger}\n"
            + "{workflow}";

    /**
     * Creates the page in space DOC with the title wrapped in a paragraph as its body; the segment
     * test relies on that exact body, "<p>Segmented</p>".
     */
    static AbstractPage pageWithWorkflow(String title) throws Exception {
        return BehindLicenceCheck.pageWithWorkflow(host, "DOC", title, "<p>" + title + "</p>", MARKUP);
    }

    /**
     * Reads the labels from the page object on each call, so it sees labels that trigger actions
     * added or removed after the page was created; names are compared exactly.
     */
    static boolean hasLabel(AbstractPage page, String label) {
        return page.getLabels().stream().map(Label::getName).anyMatch(label::equals);
    }

    @Test
    public void sendEmailActionMailsTheUser() throws Exception {
        AbstractPage page = pageWithWorkflow("Mailed");
        host.label("admin", page.getId(), "mail", false);
        // Picks the mail by its subject, in which @pagetitle@ was replaced with the title Mailed;
        // orElseThrow fails the test if no such mail was sent.
        Email mail = host.mail().stream().filter(m -> "Review Mailed".equals(m.getSubject())).findFirst().orElseThrow();
        assertEquals("user@127.0.0.1", mail.getTo());
        // @page@ becomes a link to the page's display URL under the host's base URL, with the
        // title as link text; the body is the assertion message, so a failure shows what was sent.
        assertTrue(mail.getBody(), mail.getBody().contains("Please review <a href=\"" + host.baseUrl() + "/display/DOC/Mailed\">Mailed</a>."));
    }

    @Test
    public void queuedTriggerRunsWhenThePersistentQueueJobRuns() throws Exception {
        AbstractPage page = pageWithWorkflow("Queued");
        host.label("admin", page.getId(), "queued", false);
        // The trigger has queue=true, so adding the label only queues it and set-label has not run
        // yet.
        assertFalse(hasLabel(page, "processed"));
        // Running the job by its config id works off the queue, which runs the set-label action.
        host.runJob("workflowsPersistentQueueJobConfig");
        assertTrue(hasLabel(page, "processed"));
    }

    @Test
    public void cancelledRunOfThePersistentQueueJobLeavesTheQueuedTriggerQueued() throws Exception {
        AbstractPage page = pageWithWorkflow("Queued past a cancel");
        host.label("admin", page.getId(), "queued", false);
        // A request for the same job id as the scheduled queue job whose isCancellationRequested
        // answers true from the start.
        JobRunnerRequest cancelled = new JobRunnerRequest() {
            public JobId getJobId() { return JobId.of("workflowsPersistentQueueJobConfig"); }
            public boolean isCancellationRequested() { return true; }
        };
        // The job bean is called directly with no current user (asUser(null, ...)) and must answer
        // ABORTED instead of working off the queue.
        assertEquals(RunOutcome.ABORTED, host.asUser(null, () -> host.bean(PLUGIN, DefaultPersistentQueueJob.class).runJob(cancelled)).getRunOutcome());
        // A normal run afterwards still finds the queued trigger, which shows the cancelled run
        // did not take it off the queue.
        host.runJob("workflowsPersistentQueueJobConfig");
        assertTrue(hasLabel(page, "processed"));
    }

    @Test
    public void addCommentActionCommentsOnThePage() throws Exception {
        AbstractPage page = pageWithWorkflow("Commented");
        host.label("admin", page.getId(), "comment", false);
        // Searches the bodies of all comments on the page, so any other comments there do not
        // matter.
        assertTrue(page.getComments().stream().map(Comment::getBodyAsString).anyMatch(b -> b.contains("Looked at it.")));
    }

    @Test
    public void setMetadataAndRemoveLabelActions() throws Exception {
        AbstractPage page = pageWithWorkflow("Metadata");
        host.label("admin", page.getId(), "meta", false);
        // set-metadata stored admin under the name Owner, read back through the plugin's
        // ValueAccessor.
        assertEquals("admin", host.bean(PLUGIN, ValueAccessor.class).getValue(page, "Owner"));
        // remove-label:meta took away the very label that fired the trigger.
        assertFalse(hasLabel(page, "meta"));
        // the incremented value is shown as rendered markup, not as escaped text
        host.label("admin", page.getId(), "count", false);
        String html = host.renderWiki("admin", page, "{workflow-metadata:Count}");
        // Count was set to 1.4 and incremented once; 1.5 means the last dotted part was raised by
        // one.
        assertTrue(html, html.contains("1.5") && !html.contains("&lt;p&gt;"));
    }

    @Test
    public void incrementMetadataWithABlankIncrementStepsTheLastPart() throws Exception {
        AbstractPage page = pageWithWorkflow("Blank step");
        host.label("admin", page.getId(), "blankstep", false);
        // 2.9 is handled as dot-separated parts, so a blank increment raises the last part from 9
        // to 10, giving 2.10 rather than a decimal sum.
        assertEquals("2.10", host.bean(PLUGIN, ValueAccessor.class).getValue(page, "Release"));
    }

    @Test
    public void addRestrictionActionRestrictsEditing() throws Exception {
        AbstractPage page = pageWithWorkflow("Restricted");
        host.label("admin", page.getId(), "restrict", false);
        // add-restriction gave admin a user-level Edit permission; it is matched by equality
        // against a permission built from the admin user.
        assertTrue(page.getContentPermissionSet(ContentPermission.EDIT_PERMISSION).contains(
                ContentPermission.createUserPermission(ContentPermission.EDIT_PERMISSION, host.bean(com.atlassian.confluence.user.UserAccessor.class).getUserByName("admin"))));
        host.label("admin", page.getId(), "unrestrict", false);
        // After remove-restriction the Edit set may be absent or empty; both count as no
        // restriction.
        assertTrue(page.getContentPermissionSet(ContentPermission.EDIT_PERMISSION) == null || page.getContentPermissionSet(ContentPermission.EDIT_PERMISSION).isEmpty());
        // set-restrictions replaces the restrictions without a workflow error
        host.label("admin", page.getId(), "viewers", false);
        // The label set by the step after set-restrictions shows the trigger went on past that
        // action.
        assertTrue(hasLabel(page, "viewers-set"));
        // An empty message list from the workflow handler, read as admin, means no workflow error
        // was recorded for the page.
        assertEquals("[]", host.asUser("admin", () -> host.bean(PLUGIN, com.brineren.workflow.WorkflowHandler.class).getPageMessages(page, true)).toString());
    }

    @Test
    public void setStateExpiryActionSetsTheDueDate() throws Exception {
        AbstractPage page = pageWithWorkflow("Due");
        host.label("admin", page.getId(), "due", false);
        // Milliseconds left between the latest state's expiration date and now.
        long due = host.bean(PLUGIN, StateAccessor.class).getLatestState(page).getExpirationDate().getTime() - System.currentTimeMillis();
        // P2D is two days, or 48 hours, so the remainder must be at most 48 hours and above 47,
        // which leaves an hour of slack for the time passed since the action ran.
        assertTrue(String.valueOf(due), due > 47L * 3600 * 1000 && due <= 48L * 3600 * 1000);
    }

    @Test
    public void completeTaskActionCompletesTheNamedTask() throws Exception {
        AbstractPage page = pageWithWorkflow("Tasked");
        TaskService tasks = host.bean(PLUGIN, TaskService.class);
        // Two tasks are created as admin, so the action must pick Check by name and leave Other
        // active.
        host.asUser("admin", () -> tasks.createTask(page, "Check", "look at it", "admin"));
        host.asUser("admin", () -> tasks.createTask(page, "Other", "", "admin"));
        host.label("admin", page.getId(), "done", false);
        // The names of the completed tasks are joined into a list string, which checks content and
        // count in one comparison.
        assertEquals("[Check]", tasks.getCompletedTasks(page).stream().map(t -> t.getTask().getName()).collect(Collectors.toList()).toString());
        assertEquals(1, tasks.getActiveTasks(page).size());
    }

    @Test
    public void includeSegmentActionAddsTheSegmentToTheBody() throws Exception {
        AbstractPage page = pageWithWorkflow("Segmented");
        host.label("admin", page.getId(), "segment", false);
        // append=true put the segment after the existing body, separated by a blank line, with
        // @pagetitle@ replaced by the title.
        assertEquals("<p>Segmented</p>\n\nAppendix of Segmented", page.getBodyAsString());
    }

    @Test
    public void textAfterTheLastActionIsSanitizedAsTextBetweenActions() throws Exception {
        // A separate workflow whose trigger raises a custom event named noted and has text
        // containing a < sign after its last action.
        AbstractPage page = BehindLicenceCheck.pageWithWorkflow(host, "DOC", "Noted", "<p>Noted</p>", "{workflow:name=Noted}\n{state:Open}{state}\n"
                + "{trigger:labeladded|label=noted|newevent=noted}\n{set-label:seen}\nChecked: 1 < 2\n{trigger}\n{workflow}");
        host.label("admin", page.getId(), "noted", false);
        // Takes the first custom event for this very page object, compared by identity.
        String message = host.events(WorkflowCustomEvent.class).stream().filter(e -> e.getContent() == page).findFirst().orElseThrow().getMessage();
        // The < character is dropped from the message, leaving the two spaces that stood around
        // it.
        assertTrue(message, message.contains("Checked: 1  2"));
    }

    @Test
    public void createSnapshotActionStoresAPdfOfThePageThatCanBeDownloaded() throws Exception {
        AbstractPage page = pageWithWorkflow("Snapshot");
        // The snapshot file is named by the page id and the page version joined by a dash.
        String download = "/plugins/servlet/workflows/snapshot?fileName=" + page.getId() + "-" + page.getVersion() + ".pdf";
        // Snapshots sit behind this dark feature, which the finally block switches off again.
        host.bean(DarkFeatureManager.class).enableFeatureForAllUsers("brineren.workflows.snapshots");
        try {
            host.label("admin", page.getId(), "snap", false);
            // The snapshot is written only when its own queue job runs, which is a different job
            // from the workflow trigger queue.
            host.runJob("snapshotsPersistentQueueJobConfig");
            Host.Response pdf = host.get(download, "admin");
            assertEquals(200, pdf.status);
            // A PDF file starts with the %PDF header.
            assertTrue(pdf.body.startsWith("%PDF"));
        } finally {
            host.bean(DarkFeatureManager.class).disableFeatureForAllUsers("brineren.workflows.snapshots");
        }
    }

    @Test
    public void snapshotOfAMissingPageIsNotFound() throws Exception {
        // No page with id 424242 exists, so the download answers 404.
        assertEquals(404, host.get("/plugins/servlet/workflows/snapshot?fileName=424242-1.pdf", "admin").status);
    }

    /** The PDF export action queues the export; the queue job has the Scroll PDF Exporter app write it and attaches it. */
    @Test
    public void pdfExportActionAttachesThePdfOfTheExportApp() throws Exception {
        AbstractPage page = pageWithWorkflow("Exported");
        host.label("admin", page.getId(), "pdf", false);
        // Adding the label only queues the export, so no error event has been raised at this
        // point.
        assertTrue(host.events(PdfExportErrorEvent.class).isEmpty());
        host.runJob("workflowsPersistentQueueJobConfig");
        // The success event refers to this page object.
        assertTrue(host.events(PdfExportSuccessEvent.class).stream().anyMatch(e -> e.getContent() == page));
        // The exported file is attached under the page title with a .pdf extension.
        Host.Response pdf = host.get("/download/attachments/" + page.getId() + "/Exported.pdf", "admin");
        assertEquals(200, pdf.status);
        assertTrue(pdf.body.startsWith("%PDF"));
    }

    @Test
    public void deletedAttachmentFiresTheAttachmentRemovedTrigger() throws Exception {
        AbstractPage page = pageWithWorkflow("Attachment removed");
        // Attaches a file first so there is one to remove; the trigger has not fired yet, as the
        // next assertion checks.
        host.attach("admin", page.getId(), "notes.txt", "text/plain", "notes".getBytes(), "");
        assertFalse(hasLabel(page, "lost"));
        // Moving the attachment to the trash fires attachmentremoved, whose set-label adds lost.
        host.trashAttachment("admin", page.getId(), "notes.txt");
        assertTrue(hasLabel(page, "lost"));
    }
}
