package com.brineren.confluence.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.parser.WorkflowWikiParser;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

/** W17 published view, W21/W22 configuration screens, W24 user settings, W27 the ad-hoc workflow page, W28 the UI shell servlet. */
public class WorkflowScreensTest {
    static final String PLUGIN = BehindLicenceCheck.PLUGIN;
    static final String FORM = "application/x-www-form-urlencoded";
    static Host host;

    @BeforeClass
    public static void start() throws Exception {
        Properties p = new Properties();
        p.setProperty("standin.port", "0");
        p.setProperty("standin.plugins", PLUGIN);
        host = Host.start(p);
        BehindLicenceCheck.install(host);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.close();
    }

    @Test
    public void w17ReleasedViewShowsTheApprovedVersionAfterAnEdit() throws Exception {
        AbstractPage page = host.savePage("admin", "DOC", "Released", "<p>approved text</p>", "storage", null, null, false);
        String markup = "{workflow:name=Publish}{state:Review|approved=Published}{approval:Ok}{state}{state:Published|final=true}{state}{workflow}";
        host.asUser("admin", () -> host.bean(PLUGIN, AdhocWorkflowManager.class)
                .savePageWorkflow(page, host.bean(PLUGIN, WorkflowWikiParser.class).parseWorkflow(markup), true));
        host.asUser("admin", () -> host.bean(PLUGIN, ApprovalManager.class).approvePage(page, "Ok", true, "",
                host.bean(UserAccessor.class).getUserByName("admin"), false, false, false, false));
        host.savePage("admin", "DOC", null, "<p>new draft text</p>", "storage", null, page.getId(), false);

        Host.Response released = host.get("/pages/releaseview.action?pageId=" + page.getId(), "admin");
        assertEquals(released.body, 200, released.status);
        assertTrue(released.body, released.body.contains("approved text"));
        assertFalse(released.body.contains("new draft text"));
        Host.Response draft = host.get("/pages/viewpage.action?pageId=" + page.getId() + "&draft=true", "admin");
        assertTrue(draft.body, draft.body.contains("new draft text"));
    }

    @Test
    public void w21GlobalConfigurationIsShownAndSaved() throws Exception {
        Host.Response view = host.get("/admin/workflows/configuration.action", "admin");
        assertEquals(view.body, 200, view.status);
        assertTrue(view.body.contains("Workflows configuration"));
        String form = "confirm=true&emailAnyone=true&resetApproval=RESET&macroTransformEnable=DEFAULT&documentActionsDashboardEnable=ENABLED"
                + "&pageApprovalsSpaceKeys=&spaceWorkflowSpaceKeys=&historyVisibility=any&requireApprovalComment=OPTIONAL&maxEvents=50&thresholdInSeconds=30";
        Host.Response saved = host.post("/admin/workflows/saveconfiguration.action", "admin", FORM, form);
        assertTrue(saved.toString(), saved.status < 400);
        WorkflowConfigurationManager manager = host.bean(PLUGIN, WorkflowConfigurationManager.class);
        assertTrue(manager.isEmailAnyone());
        assertEquals(50, manager.getConfiguration().getMaxEvents());
    }

    @Test
    public void w22AdvancedConfigurationIsSavedOnlyWhenConfirmed() throws Exception {
        WorkflowAdvancedConfigurationManager manager = host.bean(PLUGIN, WorkflowAdvancedConfigurationManager.class);
        host.post("/admin/workflows/saveadvancedconfiguration.action", "admin", FORM, "searchLimit=77");
        assertEquals(1000, manager.getSearchLimit());
        host.post("/admin/workflows/saveadvancedconfiguration.action", "admin", FORM,
                "confirm=true&searchLimit=77&maxHandledUsers=300&maxAllowedApproversToShow=5&cacheProductionWorkflows=500"
                        + "&cacheGlobalWorkflows=50&cacheGlobalWorkflowNames=50&userSearchMinCharacters=2&dataExtractorBatch=100&expirationJobBatch=100");
        assertEquals(77, manager.getSearchLimit());
        assertEquals(300, manager.getMaxHandledUsers());
        assertTrue(host.get("/admin/workflows/advancedconfiguration.action", "admin").body.contains("77"));
    }

    @Test
    public void w24UserTurnsOffInAppNotificationsForWatchedPages() throws Exception {
        String before = host.get("/users/workflowsettings.action", "user").body;
        assertTrue(before, before.contains(">true<"));
        host.post("/users/updateworkflowsettings.action", "user", FORM, "workflowWatchingInAppNotifications=false");
        String after = host.get("/users/workflowsettings.action", "user").body;
        assertTrue(after, after.contains(">false<"));
        assertTrue(host.get("/users/workflowsettings.action", "admin").body.contains(">true<"));
    }

    @Test
    public void w28UiShellServletDescribesTheApp() throws Exception {
        Host.Response shell = host.get("/plugins/servlet/workflows/rioja?loc=en_GB", "admin");
        assertEquals(shell.body, 200, shell.status);
        assertTrue(shell.body, shell.body.contains("data-product=\"cw\"") && shell.body.contains("lang=\"en\""));
    }

    @Test
    public void w27AdhocWorkflowPageIsShownButAddsNoWorkflowWithoutLicence() throws Exception {
        AbstractPage page = host.savePage("admin", "DOC", "Adhoc", "<p>adhoc</p>", "storage", null, null, false);
        Host.Response shown = host.get("/plugins/servlet/adhocworkflows/addapproval/" + page.getId(), "admin");
        assertEquals(shown.body, 200, shown.status);
        assertTrue(shown.body, shown.body.contains("workflow-remote"));
        assertEquals(null, host.bean(PLUGIN, AdhocWorkflowManager.class).getPageWorkflow(page));
        assertTrue(host.get("/plugins/servlet/adhocworkflows/addapproval/" + page.getId(), null).status >= 300);
    }
}
