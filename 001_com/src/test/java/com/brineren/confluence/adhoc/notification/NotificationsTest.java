/*
 * Checks the e-mail sent when an approval or a task is assigned, and that switching
 * task-assignment mail off stops it. Assignments go through the REST endpoints. mailTo then polls
 * host.mail() until matching mail arrives or the wait runs out.
 */
package com.brineren.confluence.adhoc.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brineren.confluence.workflow.BehindLicenceCheck.pageWithWorkflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.mail.Email;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;


/** E-mail on approval and task assignment, the settings that switch them off. */
public class NotificationsTest extends HostBehindLicenceCheck {
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    static final String MARKUP = BehindLicenceCheck.SIMPLE_WORKFLOW_WITH_TASKS;

    /**
     * An empty subject matches every message, since every string contains the empty string.
     */
    static List<Email> mailTo(String address) throws Exception {
        return mailTo(address, "");
    }

    /** The mail sent to the address whose subject names the given text, once some has come. */
    static List<Email> mailTo(String address, String subject) throws Exception {
        // Polls every 100 ms, up to 50 times, for about 5 seconds. String.valueOf reads a null
        // subject as text instead of throwing. On timeout the returned list is empty.
        for (int i = 0; i < 50 && host.mail().stream().noneMatch(m -> address.equals(m.getTo()) && String.valueOf(m.getSubject()).contains(subject)); i++) Thread.sleep(100);
        return host.mail().stream().filter(m -> address.equals(m.getTo()) && String.valueOf(m.getSubject()).contains(subject)).collect(Collectors.toList());
    }

    @Test
    public void theAssignedApproverIsMailed() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Mailed page", MARKUP);
        host.post("/rest/cw/1/state/" + page.getId() + "/change", "admin", "application/json", "{\"name\":\"Review\"}");
        // The page is in Review first, and then user is assigned to the Check approval.
        host.post("/rest/cw/1/approval/" + page.getId() + "/assign/", "admin", "application/json",
                "{\"name\":\"Check\",\"assignees\":[{\"username\":\"user\"}]}");
        List<Email> mail = mailTo("user@127.0.0.1", "Mailed page");
        // Exactly one matching mail must arrive; the list is printed when that fails.
        assertEquals(mail.toString(), 1, mail.size());
        assertEquals("You have been assigned to approve Check on Mailed page", mail.get(0).getSubject());
        assertTrue(mail.get(0).getBody(), mail.get(0).getBody().contains("/pages/viewpage.action?pageId=" + page.getId() + "&approval="));
    }

    @Test
    public void taskAssigneeIsMailedUnlessSwitchedOff() throws Exception {
        AbstractPage page = pageWithWorkflow(host, "Task mail page", MARKUP);
        host.post("/rest/cw/1/tasks/" + page.getId() + "/create", "admin", "application/json", "{\"names\":[\"Proofread\"],\"assignee\":\"user\"}");
        List<Email> mail = mailTo("user@127.0.0.1");
        assertTrue(mail.toString(), mail.stream().anyMatch(m -> m.getBody().contains("Proofread")));
        // The count is taken only after the first task mail has been seen.
        int before = mailTo("user@127.0.0.1").size();
        host.bean(PLUGIN, WorkflowNotificationConfigManager.class).setNotificationConfig(com.brineren.confluence.adhoc.notification.model.NotificationType.TASK_ASSIGNMENT, false);
        try {
            host.post("/rest/cw/1/tasks/" + page.getId() + "/create", "admin", "application/json", "{\"names\":[\"Second\"],\"assignee\":\"user\"}");
            // No mail is expected, so mailTo cannot wait for one. A fixed 500 ms pause gives a
            // late message time to arrive before the counts are compared.
            Thread.sleep(500);
            assertTrue(mailTo("user@127.0.0.1").stream().noneMatch(m -> m.getBody().contains("Second")));
            assertEquals(before, mailTo("user@127.0.0.1").size());
        } finally {
            // The finally block switches task-assignment mail back on even when an assertion
            // fails.
            host.bean(PLUGIN, WorkflowNotificationConfigManager.class).setNotificationConfig(com.brineren.confluence.adhoc.notification.model.NotificationType.TASK_ASSIGNMENT, true);
        }
    }
}
