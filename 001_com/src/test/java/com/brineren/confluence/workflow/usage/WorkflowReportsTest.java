/*
 * Tests reports: workflow data in CQL search results, usage reports downloaded as CSV zips, and
 * the support zip of a space. prepare runs once for the class and puts a workflow on "Reported
 * page" in DOC, and every test reads that static page. unzip downloads a zip with basic
 * authentication and maps its entries by name. runUsageReport starts a usage report, polls its
 * status and then downloads the result through unzip.
 */
package com.brineren.confluence.workflow.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.BehindLicenceCheck;
import com.brineren.confluence.workflow.HostBehindLicenceCheck;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

/** Reports: workflow data of CQL results, usage-report CSV zips, the support-console zip. */
public class WorkflowReportsTest extends HostBehindLicenceCheck {
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    static final String V2 = "/rest/cw/2";
    /**
     * Set once by prepare before any test runs and shared by all tests.
     */
    static AbstractPage page;

    @BeforeClass
    public static void prepare() throws Exception {
        page = BehindLicenceCheck.pageWithWorkflow(host, "DOC", "Reported page", "<p>x</p>",
                "{workflow:name=Reported}{state:Draft|submit=Done}{state}{state:Done|final=true}{state}{workflow}");
    }

    /** The entries of a zip the host answers, by name. */
    static Map<String, String> unzip(String path, String user) throws Exception {
        // Basic authentication sends the user name as the password, for example "admin:admin" in
        // Base64.
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.baseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8))).build();
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
        // On a failed download the body is decoded as the assertion message.
        assertEquals(new String(response.body(), StandardCharsets.UTF_8), 200, response.statusCode());
        // LinkedHashMap keeps the zip's entry order; a repeated name would keep only the last
        // entry.
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
            // readAllBytes reads the current entry to its end, and then getNextEntry moves on.
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void cqlResultsCarryTheWorkflowDataOfTheirContentProperties() throws Exception {
        // the content properties are written by the queue job
        host.runJob("contentPropertyPersistenceJobConfig");
        // %3D is the encoded "=", so the CQL is "id=" plus the page id. The expand list asks for
        // the workflow content properties, the history and the space.
        Host.Response report = host.get(V2 + "/report/search?cql=id%3D" + page.getId()
                + "&expand=content.metadata.properties.comalaworkflows,content.history,content.space&limit=10", "admin");
        assertEquals(report.toString(), 200, report.status);
        // The single row for the page names its workflow and state, its last editor and its space.
        JSONObject row = new JSONObject(report.body).getJSONArray("workflowsReportList").getJSONObject(0);
        assertEquals("Reported", row.getString("workflowName"));
        assertEquals("Draft", row.getString("currentState"));
        assertEquals("admin", row.getJSONObject("contentData").getJSONObject("lastUpdatedBy").getString("userName"));
        assertEquals("Documentation", row.getJSONObject("contentData").getString("spaceTitle"));
        // statechanged, a date field of the plug-in: the page entered Draft today
        java.time.LocalDate today = java.time.LocalDate.now();
        // Each pair holds a condition and the count expected. Statechanged on or after yesterday
        // finds the page (1); after tomorrow finds none (0).
        for (String[] search : new String[][] {{">= '" + today.minusDays(1), "1"}, {"> '" + today.plusDays(1), "0"}}) {
            // The closing quote is appended here. This gives, for example, "id=<page id> and
            // statechanged >= '<yesterday>'".
            String cql = "id=" + page.getId() + " and statechanged " + search[0] + "'";
            // The CQL is URL-encoded because it holds spaces and quotes.
            Host.Response found = host.get(V2 + "/report/search?limit=10&cql=" + URLEncoder.encode(cql, StandardCharsets.UTF_8), "admin");
            assertEquals(found.toString(), Integer.parseInt(search[1]), new JSONObject(found.body).getInt("totalSize"));
        }
    }

    @Test
    public void usageReportsRunAndDownloadAsCsvZips() throws Exception {
        String base = V2 + "/report/workflowsusage";
        // A non-admin may not start a usage report.
        assertEquals(403, host.post(base + "/run", "user", "application/json", "{\"type\":\"page\"}").status);
        // nothing runs, so nothing is cancelled
        assertEquals(404, host.post(base + "/cancel", "admin", "application/json", "{\"type\":\"space\"}").status);
        // The page report's zip holds one CSV, and it lists the reported page.
        Map<String, String> zip = runUsageReport("page");
        assertEquals(1, zip.size());
        assertTrue(zip.toString(), zip.values().iterator().next().contains("Reported page"));
    }

    /** Runs a usage report as admin, waits for it and downloads its zip. */
    static Map<String, String> runUsageReport(String type) throws Exception {
        String base = V2 + "/report/workflowsusage";
        Host.Response started = host.post(base + "/run", "admin", "application/json", "{\"type\":\"" + type + "\"}");
        // Starting a report answers IN_PROGRESS at once.
        assertEquals("IN_PROGRESS", new JSONObject(started.body).getString("status"));
        String status = "";
        // Polls at most 150 times, 100 ms apart (about fifteen seconds), until the status is
        // SUCCESS. A timeout does not fail here; the download is still tried.
        for (int i = 0; i < 150 && !status.equals("SUCCESS"); i++) {
            Thread.sleep(100);
            // The status answer keys each task by type, for example "pageWorkflowUsageTask".
            status = new JSONObject(host.get(base + "/status", "admin").body).getJSONObject(type + "WorkflowUsageTask").getString("status");
        }
        return unzip(base + "/csv?type=" + type, "admin");
    }

    @Test
    public void spaceUsageReportCountsTheContentOfTheSpace() throws Exception {
        // The space workflow is limited to the label "guide" and has one state.
        Host.Response added = host.post(V2 + "/space/DOC/", "admin", "application/json",
                "{\"name\":\"Labelled\",\"labels\":[\"guide\"],\"states\":[{\"name\":\"Draft\"}]}");
        assertEquals(added.body, 200, added.status);
        // Only once activated does the workflow count in the space usage report.
        host.post(V2 + "/space/DOC/" + new JSONObject(added.body).getString("key") + "/activate", "admin", "application/json", "");
        // The report zip holds one CSV, which is read whole.
        String csv = runUsageReport("space").values().iterator().next();
        // DOC: the sample's three pages and blog post and the reported page, one labelled "guide"; the last saved is the reported page
        assertTrue(csv, csv.contains("Documentation,DOC,Labelled,SPACE,guide,false,true," + host.page("DOC", "Reported page").getLastModificationDate() + ",1,5,"));
    }

    @Test
    public void supportZipHoldsSpaceAndPageData() throws Exception {
        // a space workflow whose name holds a slash keeps its file inside its folder
        assertEquals(200, host.post(V2 + "/space/DOC/", "admin", "application/json", "{\"name\":\"QA/Review\",\"states\":[{\"name\":\"Draft\"}]}").status);
        // The support zip of DOC also collects the data of the given page, in a folder named PAGE_
        // plus its id.
        Map<String, String> zip = unzip(V2 + "/support/DOC?pageId=" + page.getId(), "admin");
        // The slash in "QA/Review" becomes "_" in the file name. The workflow was not activated,
        // and its file is expected under space_workflows/disable.
        assertTrue(zip.keySet().toString(), zip.keySet().containsAll(java.util.List.of("global_configuration.txt", "space_configuration.txt",
                "PAGE_" + page.getId() + "/debug_data.txt", "PAGE_" + page.getId() + "/document_activity_data.csv", "space_workflows/disable/QA_Review.txt")));
        // The page's debug data names its workflow, "Reported".
        assertTrue(zip.get("PAGE_" + page.getId() + "/debug_data.txt"), zip.get("PAGE_" + page.getId() + "/debug_data.txt").contains("Reported"));
        // the page must be in the space; space admins only
        assertEquals(400, host.get(V2 + "/support/ADM?pageId=" + page.getId(), "admin").status);
        assertEquals(403, host.get(V2 + "/support/DOC?pageId=" + page.getId(), "user").status);
    }
}
