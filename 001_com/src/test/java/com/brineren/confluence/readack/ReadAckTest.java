/*
 * Tests of read confirmations. Each test builds a page whose Read workflow moves through an
 * approval from Review to a final Published state carrying the given read-ack markup, and approves
 * it as admin. The confirmation is then checked through the version 2 REST resource, stored
 * content properties, the overdue job and its mail, trashing, the user's listing action, CQL and
 * the migration action. A paid licence is installed once before all tests. Pages from every test
 * stay in DOC and ADM, which is why the paging test confirms its own pages when it is done.
 */
package com.brineren.confluence.readack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

/** Read confirmations asked for in a final state, confirmed through REST, overdue, listed and searched. */
public class ReadAckTest extends HostBehindLicenceCheck {
    /**
     * Key that scopes host.bean lookups to the plug-in's beans.
     */
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    /**
     * Base path of the read-ack resource; the page id is appended, sometimes followed by a
     * sub-path.
     */
    static final String READACK = "/rest/cw/2/readack/";

    /**
     * Runs once for the class before any test, so the licence is in place before the first page is
     * published.
     */
    @BeforeClass
    public static void prepare() throws Exception {
        // the read-ack manager holds the accessor's class itself: its real licence check runs, over a paid test licence
        BehindLicenceCheck.paidLicence(host);
    }

    /** A page whose approval takes it to a final state that asks the given read confirmation. */
    static AbstractPage published(String title, String readAck) throws Exception {
        // Defaults the space to DOC.
        return published("DOC", title, readAck);
    }

    static AbstractPage published(String space, String title, String readAck) throws Exception {
        // The approval Ok moves Review to Published, and the readAck text sits inside the final
        // state; for example, "{read-ack:user=user}" gives
        // "{state:Published|final=true}{read-ack:user=user}{state}".
        String markup = "{workflow:name=Read}{state:Review|approved=Published}{approval:Ok}{state}"
                + "{state:Published|final=true}" + readAck + "{state}{workflow}";
        AbstractPage page = BehindLicenceCheck.pageWithWorkflow(host, space, title, "<p>" + title + "</p>", markup);
        // The approval is made directly on the manager as admin, outside any HTTP request, so the
        // page is already Published when the test starts.
        host.asUser("admin", () -> host.bean(PLUGIN, ApprovalManager.class).approvePage(page, "Ok", true, "",
                host.bean(UserAccessor.class).getUserByName("admin"), false, false, false, false));
        return page;
    }

    static JSONObject status(AbstractPage page, String user) throws Exception {
        // Every status read uses expand=true; the tests read pageStatus, users and pendingUsers
        // from the result.
        Host.Response r = host.get(READACK + page.getId() + "?expand=true", user);
        // A status other than 200 fails here and shows the whole response.
        assertEquals(r.toString(), 200, r.status);
        return new JSONObject(r.body);
    }

    @Test
    public void readerConfirmsAndTheConfirmationCompletes() throws Exception {
        AbstractPage page = published("To read", "{read-ack:user=user}");
        JSONObject asked = status(page, "admin");
        // Right after publishing, the page is pending and user is the first listed reader.
        assertEquals("pending", asked.getString("pageStatus"));
        assertEquals("user", asked.getJSONArray("users").getJSONObject(0).getString("userName"));

        // The reader confirms with an empty PUT on the page's resource.
        Host.Response confirmed = host.call("PUT", READACK + page.getId(), "user", "application/json", "");
        assertEquals(confirmed.toString(), 200, confirmed.status);
        assertEquals("acknowledged", status(page, "admin").getString("pageStatus"));
        // The activity report is filtered to this page id, and the completion must appear with the
        // subtype readackCompleted.
        Host.Response activity = host.post("/rest/cw/2/report/documentactivities", "admin", "application/json",
                "{\"filters\":{\"scope\":{\"pageIds\":[" + page.getId() + "]}}}");
        assertTrue(activity.body, activity.body.contains("\"subtype\":\"readackCompleted\""));
    }

    @Test
    public void confirmingKeepsAStoredActivityThatCannotBeRead() throws Exception {
        AbstractPage page = published("Kept history", "{read-ack:user=user}");
        ComalaPropertiesSetManager properties = host.bean(PLUGIN, ComalaPropertiesSetManager.class);
        // Two entries written straight into the content property before the confirmation is made.
        String history = "[{\"timestamp\":1,\"status\":\"acknowledged\",\"version\":1},{\"timestamp\":2,\"status\":\"closed\",\"version\":1}]";
        properties.setStringProperty(page, "com.brineren.readack.activities", history);
        assertEquals(200, host.call("PUT", READACK + page.getId(), "user", "application/json", "").status);
        String stored = properties.getStringProperty(page, "com.brineren.readack.activities");
        // The new value must start with the old array minus its closing bracket followed by ",{",
        // so the old entries stay in order and the new one follows them; for example,
        // "...\"version\":1}]" becomes "...\"version\":1},{...".
        assertTrue(stored, stored.startsWith(history.substring(0, history.length() - 1) + ",{"));
    }

    @Test
    public void onlyEditorsChangeTheReadersAndOnlyViewersSeeThem() throws Exception {
        // This page lives in ADM, unlike the others, and guest is refused when adding readers.
        AbstractPage page = published("ADM", "Readers", "{read-ack:user=user}");
        assertEquals(403, host.post(READACK + page.getId() + "/readers/update", "guest", "application/json", "{\"addedUsers\":[\"admin\"]}").status);
        Host.Response added = host.post(READACK + page.getId() + "/readers/update", "admin", "application/json", "{\"addedUsers\":[\"admin\"]}");
        // A successful readers update answers 202.
        assertEquals(added.toString(), 202, added.status);
        // Two pending readers: the original user plus admin, who was just added.
        assertEquals(2, status(page, "admin").getInt("pendingUsers"));
        // Guest is refused even when only reading the status.
        assertEquals(403, host.get(READACK + page.getId(), "guest").status);
    }

    @Test
    public void overdueJobMarksPastDueConfirmations() throws Exception {
        // Mail count taken before publishing, so that only this test's mails are compared below.
        int mails = host.mail().size();
        // The due date lies in the past, so the job run next finds the confirmation overdue.
        AbstractPage page = published("Overdue", "{read-ack:user=user|duedate=2020-01-01}");
        // The job is run by its config key rather than by waiting for its schedule.
        host.runJob("overdueReadAckJobConfig");
        assertEquals("overdue", status(page, "admin").getString("pageStatus"));
        // the reader is mailed when the approval (made outside any request) asks the confirmation, and when it is overdue
        List<String> sent = host.mail().subList(mails, host.mail().size()).stream().map(m -> m.getTo() + " " + m.getSubject()).collect(Collectors.toList());
        // Exactly two mails are expected, in order: the request to confirm, then the overdue
        // notice.
        assertEquals(List.of("user@127.0.0.1 Please confirm that you have read Overdue", "user@127.0.0.1 The read confirmation of Overdue is overdue"), sent);
        // The last mail's body links the page title using the host's base URL followed by the
        // page's URL path.
        assertTrue(host.mail().get(host.mail().size() - 1).getBody().contains("the read confirmation of <a href=\"" + host.baseUrl() + page.getUrlPath() + "\">Overdue</a> is overdue"));
    }

    @Test
    public void removedPageLosesItsReaderRecords() throws Exception {
        AbstractPage page = published("Removed", "{read-ack:user=user}");
        host.asUser("admin", () -> {
            host.bean(com.atlassian.confluence.pages.PageManager.class).trashPage(page, null);
            return null;
        });
        com.brineren.confluence.readack.model.ReadAckSearchCriteria criteria = new com.brineren.confluence.readack.model.ReadAckSearchCriteria();
        criteria.setPageId(page.getId());
        // After trashing, a search of the records by page id must return none.
        assertEquals(0, host.bean(PLUGIN, com.brineren.confluence.readack.activeObjects.accessor.ReadAckRecordAccessor.class).search(criteria).size());
    }

    @Test
    public void pendingConfirmationsAreListedAndSearchable() throws Exception {
        AbstractPage page = published("Pending", "{read-ack:user=user}");
        // The user's listing action must show the pending page's title.
        Host.Response mine = host.get("/users/readconfirmations.action", "user");
        assertTrue(mine.body, mine.body.contains("Pending"));
        // The CQL count is restricted to this page id with the hasreadack and readAckStatus
        // fields, and exactly one match is expected.
        assertEquals(Integer.valueOf(1), host.asUser("admin", () -> host.bean(com.atlassian.confluence.api.service.search.CQLSearchService.class)
                .countContent("id = " + page.getId() + " and hasreadack = true and readAckStatus = pending")));
    }

    @Test
    public void pendingConfirmationsPastTheFirstTwentyAreReachedByTheNextLink() throws Exception {
        List<AbstractPage> many = new ArrayList<>();
        // 21 pages, one more than the 20 on the listing's first page, so a second page must exist.
        for (int i = 1; i <= 21; i++) many.add(published("Many " + i, "{read-ack:user=user}"));
        try {
            Host.Response first = host.get("/users/readconfirmations.action", "user");
            // The first page links forward to startIndex=20.
            assertTrue(first.body, first.body.contains("<a href=\"/users/readconfirmations.action?startIndex=20\">Next</a>"));
            Host.Response next = host.get("/users/readconfirmations.action?startIndex=20", "user");
            // The second page links back to startIndex=0.
            assertTrue(next.body, next.body.contains("<a href=\"/users/readconfirmations.action?startIndex=0\">Previous</a>"));
        } finally {
            // confirmed, so that the other tests' pending pages stay on the first listing page
            for (AbstractPage page : many) host.call("PUT", READACK + page.getId(), "user", "application/json", "");
        }
    }

    @Test
    public void spaceAdminsAreAskedBeforeTheOldRecordsMove() throws Exception {
        // With no old records, the migration action for DOC tells admin so.
        Host.Response ask = host.get("/spaces/migratereadconfirmations.action?key=DOC", "admin");
        assertTrue(ask.body, ask.body.contains("no deprecated read confirmation records"));
    }
}
