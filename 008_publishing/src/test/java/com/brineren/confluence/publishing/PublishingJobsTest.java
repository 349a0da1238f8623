/*
 * Runs the publishing plug-in's REST resources, actions, long-running tasks, events, migration
 * checks and suppliers against one host started for the class. spaces() makes a draft and a public
 * space, with a Home page and a Child linking to it, and links them when asked. action() builds an
 * action as the plug-in would and gives the three licensed action types a licence manager that
 * sees a valid licence. screen() renders a template for an action, and await() polls a task.
 * Screens and REST calls reached through the host meet the plug-in's own licence check, which
 * finds no licence. Tests that create spaces use distinct key prefixes because the host keeps its
 * state across tests.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.event.events.plugin.PluginDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckStatus;
import com.atlassian.migration.app.check.Container;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.atlassian.plugin.web.Condition;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.publishing.action.CopySpaceAction;
import com.brineren.confluence.publishing.action.MigrationAction;
import com.brineren.confluence.publishing.action.PublishingAction;
import com.brineren.confluence.publishing.action.PublishingConfigurationAction;
import com.brineren.confluence.publishing.action.ReorderSpacePagesSupportAction;
import com.brineren.confluence.publishing.api.PublishingManager;
import com.brineren.confluence.publishing.api.event.PageAddedPublishedEvent;
import com.brineren.confluence.publishing.api.event.PagePublishedEvent;
import com.brineren.confluence.publishing.cloud.migration.usecases.repository.PublishingPreCheckRepository;
import com.brineren.confluence.publishing.event.SpacePublishedActionEvent;
import com.brineren.confluence.publishing.analytics.collector.PublishingDataCollector;
import com.brineren.confluence.publishing.license.AdhocPublishingLicenseManager;
import com.brineren.confluence.publishing.model.PublishingOption;
import com.brineren.confluence.publishing.stats.PublishingStatisticsManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.randombits.confluence.supplier.SupplierAssistant;
import standin.Host;
import standin.HostPlugin;
import standin.MarkupRenderer;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

/**
 * The jobs of the publishing plug-in, run through the host. The licence stand-in answers "no licence", so the
 * licensed screens are shown to answer that, and the work they guard is run as it runs after a passing check.
 */
public class PublishingJobsTest {
    /**
     * Plug-in key used to reach the plug-in's beans and the plug-in itself in the host.
     */
    static final String PLUGIN = "com.brineren.publishing";
    static final String REST = "/rest/publishing/1.0";
    static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = Host.start(0);
        // Lets any space be linked, so the spaces each test creates can be. globalAdministration
        // narrows this setting and then sets it back to ANY.
        config().setPublishingSpaces("ANY");
    }

    @AfterClass
    public static void stop() throws Exception {
        host.close();
    }

    static DefaultPublishingConfigurationManager config() {
        // Looked up by bean name in the plug-in and cast to the concrete class, whose setters the
        // tests call directly.
        return (DefaultPublishingConfigurationManager) host.bean(PLUGIN, "publishingConfigurationManager");
    }

    static HostPlugin plugin() { return host.plugin(PLUGIN); }

    /** A new pair of spaces (draft prefix+D with a page tree, public prefix+P), linked when asked. */
    static Space[] spaces(String prefix, boolean link) throws Exception {
        SpaceManager spaces = host.bean(SpaceManager.class);
        // Keys are prefix+D and prefix+P, so PD gives PDD and PDP. Both spaces are created as
        // admin.
        Space draft = host.asUser("admin", () -> spaces.createSpace(prefix + "D", prefix + " draft", "", null));
        Space pub = host.asUser("admin", () -> spaces.createSpace(prefix + "P", prefix + " public", "", null));
        AbstractPage home = host.savePage("admin", draft.getKey(), "Home " + prefix, "<p>home</p>", "storage", null, null, false);
        // The child's link names the draft key, so a publish can be checked for rewriting it to
        // the public key.
        host.savePage("admin", draft.getKey(), "Child " + prefix, "<p>see <ac:link><ri:page ri:space-key=\"" + draft.getKey()
                + "\" ri:content-title=\"Home " + prefix + "\"/></ac:link></p>", "storage", home.getId(), null, false);
        if (link) {
            com.brineren.confluence.publishing.api.model.PublishingSpaceConfiguration options = new com.brineren.confluence.publishing.api.model.PublishingSpaceConfiguration();
            // Pages and labels are set to be copied; other options keep their defaults, so
            // copyBlogPosts stays off.
            options.copyPagesOpt = true;
            options.copyLabelsOpt = true;
            config().linkSpacesToPublish(draft.getKey(), pub.getKey(), options);
        }
        return new Space[] {draft, pub};
    }

    /** The plug-in's own licence manager over a paid UPM licence that only this test sets. */
    static AdhocPublishingLicenseManager licensed() {
        // A proxy that answers isValid with true and every other method with null. A method with a
        // primitive return type would throw on that null when unboxed.
        PluginLicense paid = (PluginLicense) Proxy.newProxyInstance(PluginLicense.class.getClassLoader(), new Class<?>[] {PluginLicense.class},
                (proxy, method, args) -> method.getName().equals("isValid") ? Boolean.TRUE : null);
        // getLicense always returns the paid licence, whatever the plug-in asks.
        PluginLicenseManager upm = new PluginLicenseManager(PLUGIN) {
            @Override public Option<PluginLicense> getLicense() { return Option.some(paid); }
        };
        // Every other collaborator is the plug-in's own bean, so only the licence differs from the
        // injected manager.
        return new AdhocPublishingLicenseManager(host.bean(PLUGIN, I18nResolver.class), upm, host.bean(PLUGIN, PluginAccessor.class),
                host.bean(PLUGIN, SystemInformationService.class), host.bean(PLUGIN, LicenseService.class), host.bean(PLUGIN, ApplicationProperties.class));
    }

    /** The action as the host makes it for a request, with the licence of licensed(). */
    static <T extends ConfluenceActionSupport> T action(Class<T> type, String spaceKey) throws Exception {
        // Creates the action with the plug-in's own injection, as for a request.
        T action = plugin().create(type);
        // Only these three types get the licensed manager; CopySpaceAction and
        // ReorderSpacePagesSupportAction keep what the plug-in injected.
        if (action instanceof PublishingAction) ((PublishingAction) action).setLicenseManager(licensed());
        if (action instanceof PublishingConfigurationAction) ((PublishingConfigurationAction) action).setLicenseManager(licensed());
        if (action instanceof MigrationAction) ((MigrationAction) action).setLicenseManager(licensed());
        // setKey is found by reflection because T is known only as ConfluenceActionSupport. A type
        // without setKey(String) throws NoSuchMethodException.
        if (spaceKey != null) action.getClass().getMethod("setKey", String.class).invoke(action, spaceKey);
        return action;
    }

    static <T> T as(String user, Callable<T> work) throws Exception { return host.asUser(user, work); }

    /** Waits for the long-running task to finish and answers its last status. */
    static String await(String taskId) throws Exception {
        LongRunningTaskManager tasks = host.bean(LongRunningTaskManager.class);
        // 200 tries at 100 ms each give about 20 seconds before the AssertionError.
        for (int i = 0; i < 200; i++) {
            // Read as admin each round. A task that is not yet registered comes back null and
            // counts as unfinished.
            LongRunningTask task = as("admin", () -> tasks.getLongRunningTask(null, LongRunningTaskId.valueOf(taskId)));
            if (task != null && task.isComplete()) return task.getCurrentStatus();
            Thread.sleep(100);
        }
        throw new AssertionError("task " + taskId + " did not finish");
    }

    @Test
    public void linkDraftSpaceToPublicSpace() throws Exception {
        Space[] s = spaces("PA", false);
        // The options for PAD must offer PAP as a public space.
        Host.Response options = host.get(REST + "/publishing/publish/space/PAD", "admin");
        assertEquals(options.body, 200, options.status);
        assertTrue(options.body, options.body.contains("\"spaceKey\":\"PAP\""));

        // Links PAD to PAP over REST. The asserts below read the link from both spaces and the
        // single-page option from the draft.
        Host.Response saved = host.post(REST + "/publishing/publish/space/PAD", "admin", "application/json",
                "{\"publishSpaceData\":{\"publicSpace\":\"PAP\",\"settings\":{\"copyLabelsOpt\":true,\"singlePagePublishingOpt\":true}}}");
        assertEquals(saved.body, 200, saved.status);
        assertEquals("PAP", config().getPublicSpaceKey(s[0]));
        assertEquals("PAD", config().getSourceSpaceKey(s[1]));
        assertTrue(config().isSinglePagePublishing(s[0]));
        // the screen answers that the plug-in has no licence
        assertTrue(host.get("/spaces/publishing/viewpublishing.action?key=PAD", "admin").body.contains("id=\"license-error\""));
    }

    /** The licensed screen as the host renders its result for the action (behind the licence check). */
    static String screen(String template, Object action) throws Exception {
        // A copy of the default context, so putting action into it leaves the default map as it
        // is.
        java.util.Map<String, Object> context = new java.util.HashMap<>(standin.Velocity.defaultContext());
        context.put("action", action);
        return as("admin", () -> standin.Velocity.render(template, context));
    }

    @Test
    public void licensedScreensLinkAndKeepTheStoredOptions() throws Exception {
        // PM is linked and PN is not, so edit shows the form for PMD and view answers WIZARD for
        // PND.
        spaces("PM", true);
        spaces("PN", false);
        PublishingAction edit = action(PublishingAction.class, "PMD");
        assertEquals("success", as("admin", edit::edit));
        String form = screen("/templates/publishing/space-publishing.vm", edit);
        // copyLabels was set in spaces() and copyBlogPosts was not.
        assertTrue(form, form.contains("name=\"copyLabels\" value=\"true\" checked") && !form.contains("name=\"copyBlogPosts\" value=\"true\" checked"));
        PublishingAction wizard = action(PublishingAction.class, "PND");
        assertEquals("WIZARD", as("admin", wizard::view));
        String page = screen("/templates/publishing/space-publishing-wizard.vm", wizard);
        // The wizard proposes the prefix+P space, PNP, and posts to savepublishing.action.
        assertTrue(page, page.contains("savepublishing.action") && page.contains("value=\"PNP\""));
        // the wizard links with the options it shows (else the link publishes no pages)
        assertTrue(page, page.contains("name=\"copyPages\" value=\"true\" checked"));
    }

    @Test
    public void savingTheLinkAsksForSyncOnItsPublicSpaceOnly() throws Exception {
        Space[] s = spaces("PS", false);
        PublishingAction save = action(PublishingAction.class, "PSD");
        save.setPublicSpaceKey("PSP");
        // The sync flag must land on the public space s[1], while another space such as DOC stays
        // without it.
        save.setPublicToDraftSyncRequired(true);
        assertEquals("success", as("admin", save::save));
        assertTrue(config().isOption(s[1], PublishingOption.PUBLIC_TO_DRAFT_SYNC_REQUIRED));
        assertFalse(config().isOption(host.bean(SpaceManager.class).getSpace("DOC"), PublishingOption.PUBLIC_TO_DRAFT_SYNC_REQUIRED));
    }

    @Test
    public void globalAdministration() throws Exception {
        // A plain user is refused with 403; admin reaches the screen but sees the licence error.
        assertEquals(403, host.get("/admin/publishing/viewconfiguration.action", "user").status);
        assertTrue(host.get("/admin/publishing/viewconfiguration.action", "admin").body.contains("id=\"license-error\""));

        // Kept so it can be put back at the end of the test.
        String label = config().getPublishingLabel();
        PublishingConfigurationAction action = action(PublishingConfigurationAction.class, null);
        action.setPublishersGroup("reviewers");
        action.setCopiersGroup("confluence-users");
        // Narrows publishing to DOC and ADM. It is set back to ANY below because later tests link
        // their own new spaces.
        action.setPublishingSpacesAsString("DOC,ADM");
        action.setPropertiesPrefixes("metadata");
        action.setPropertiesLabel("sync");
        assertEquals("success", as("admin", action::save));
        assertFalse(action.getActionErrors().toString(), action.hasActionErrors());
        assertEquals("reviewers", config().getPublishersGroup());
        // The links show the space name, Documentation for DOC.
        assertTrue(action.getPublishingSpacesAsLinksHtml(), action.getPublishingSpacesAsLinksHtml().contains("<a href='/display/DOC'>Documentation</a>"));
        config().setPublishingSpaces("ANY");
        config().setPublishingLabel(label);
    }

    @Test
    public void previewChanges() throws Exception {
        // spaces(..)[0] is the draft PCD. News PC, saved next with the last flag set, must appear
        // in the preview as well.
        config().setOption(spaces("PC", true)[0], PublishingOption.PUBLISHBLOGPOSTS, true);
        AbstractPage news = host.savePage("admin", "PCD", "News PC", "<p>news</p>", "storage", null, null, true);
        // index and limit page the report: the first 10 changes.
        Host.Response draft = host.get(REST + "/space/PCD/draft?index=0&limit=10", "admin");
        assertEquals(draft.body, 200, draft.status);
        assertTrue(draft.body, draft.body.contains("\"pageName\":\"Child PC\""));
        assertTrue(draft.body, draft.body.contains("\"type\":\"add\""));
        // the page's link, from its wiki link markup as the host renders it
        assertTrue(draft.body, draft.body.contains("\"pageLink\":\"/display/PCD/Child+PC\""));
        // The link of News PC must be its own getUrlPath().
        assertTrue(draft.body, draft.body.contains("\"pageName\":\"News PC\",\"pageLink\":\"" + news.getUrlPath() + "\""));

        PublishingAction action = action(PublishingAction.class, "PCD");
        assertEquals("success", as("admin", action::createChangeSet));
        // Three additions: Home PC, Child PC and News PC, none of which is in PCP yet.
        assertEquals(3, action.getSpaceChangeSet().getPageAdditions().size());
    }

    @Test
    public void publishWholeSpace() throws Exception {
        Space[] s = spaces("PD", true);
        PublishingAction action = action(PublishingAction.class, "PDD");
        // Publishing starts a long-running task and answers success right away; its task id is
        // then polled.
        assertEquals("success", as("admin", action::publish));
        assertNotNull(action.getErrorMessage(), action.getTaskId());
        // await runs twice; the second call finds the task complete and returns at once. The
        // status must hold the progress.done key.
        assertTrue(await(action.getTaskId()), await(action.getTaskId()).contains("progress.done"));

        Page child = (Page) host.page("PDP", "Child PD");
        assertNotNull(child);
        assertEquals("Home PD", child.getParent().getTitle());
        // The copy's link now names PDP, while the draft's link still names PDD.
        assertTrue(child.getBodyAsString(), child.getBodyAsString().contains("ri:space-key=\"PDP\""));
        // the draft keeps its own links
        assertTrue(host.page("PDD", "Child PD").getBodyAsString().contains("ri:space-key=\"PDD\""));
        assertFalse(host.events(PageAddedPublishedEvent.class).isEmpty());
        // The last sync date is recorded on the public space s[1].
        assertNotNull(((InternalPublishingManager) host.bean("publishingManager")).getLastSyncDate(s[1]));
        // a space without a public space is refused on the screen
        PublishingAction unlinked = action(PublishingAction.class, spaces("PO", false)[0].getKey());
        as("admin", unlinked::publish);
        assertTrue(screen("/templates/publishing/space-publish-task.vm", unlinked).contains("<p id=\"error\">" + host.i18n("publishing.space-publishing.not-allowed")));
    }

    @Test
    public void draftPageRestoredFromTheTrashIsRestoredInThePublicSpace() throws Exception {
        // Turns on deleting in the destination, then publishes three times: the second time after
        // trashing Child PR and the third after restoring it.
        config().setOption(spaces("PR", true)[0], PublishingOption.DELETEINDESTINATION, true);
        AbstractPage child = host.page("PRD", "Child PR");
        PageManager pages = host.bean(PageManager.class);
        for (int i = 0; i < 3; i++) {
            // Round 1 trashes the child and round 2 restores it, each before that round's publish.
            if (i == 1) as("admin", () -> { pages.trashPage(child, null); return null; });
            if (i == 2) as("admin", () -> { pages.restorePage(child); return null; });
            PublishingAction action = action(PublishingAction.class, "PRD");
            as("admin", action::publish);
            await(action.getTaskId());
        }
        Page published = (Page) host.page("PRP", "Child PR");
        // The restored public page must again be among its parent's children.
        assertTrue(published.getParent().getChildren().contains(published));
    }

    @Test
    public void copySpace() throws Exception {
        Space[] s = spaces("PE", false);
        // Copying is granted to confluence-administrators, and admin runs the copy below.
        config().setCopiersGroup("confluence-administrators");
        CopySpaceAction form = action(CopySpaceAction.class, "PED");
        assertEquals("success", as("admin", form::view));
        assertTrue(screen("/templates/publishing/copy-space.vm", form).contains("name=\"copyPages\" value=\"true\" checked"));
        CopySpaceAction action = action(CopySpaceAction.class, "PED");
        action.setPublicSpaceKey("PEP");
        action.setCopyPages(true);
        // With copy-for-publishing set, the copy PEP becomes the draft of PED, as the last assert
        // reads from s[1].
        action.setCopyForPublishing(true);
        assertEquals("success", as("admin", action::copy));
        assertTrue(await(action.getTaskId()).contains("progress.done"));
        assertNotNull(host.page("PEP", "Child PE"));
        // copied for publishing: the copy is the draft of the original from now on
        assertEquals("PED", config().getPublicSpaceKey(s[1]));
    }

    @Test
    public void publishOnePage() throws Exception {
        spaces("PF", true);
        // Single-page publishing is switched on for the draft PFD.
        config().setSinglePagePublishing(host.bean(SpaceManager.class).getSpace("PFD"), true);
        AbstractPage child = host.page("PFD", "Child PF");
        // the REST call is licensed: refused
        assertEquals(403, host.post(REST + "/publishing/" + child.getId() + "/publish", "admin", "application/json", "").status);

        // the workflow runs the publish-page macro as its action
        PublishingManager publishing = (PublishingManager) host.bean("publishingManager");
        // Called on the manager directly, so the licensed REST path plays no part.
        as("admin", () -> { publishing.publishPageWithoutCheckingPermissions(child, "first", false); return null; });
        // The published body is the draft body with the space key PFD replaced by PFP.
        assertEquals("<p>see <ac:link><ri:page ri:space-key=\"PFP\" ri:content-title=\"Home PF\"/></ac:link></p>",
                host.page("PFP", "Child PF").getBodyAsString());
        assertNotNull(host.macro("publish-page"));
        String log = as("admin", () -> {
            PageContext context = child.toPageContext();
            // This parameter lets the macro run, and the macro reports back through
            // com.brineren.user.message in the same context.
            context.addParam("com.brineren.execute", "yes");
            host.bean(MarkupRenderer.class).convertWikiToXHtml(context, "{publish-page:comment=again}");
            return (String) context.getParam("com.brineren.user.message");
        });
        // The macro runs under the plug-in's own licence manager, which finds no licence, so its
        // message is the licence error.
        assertEquals(host.i18n("publishing.license.storage.admin.license.macro.error"), log);
    }

    @Test
    public void publishingStateOfPageAndSpace() throws Exception {
        spaces("PG", true);
        AbstractPage child = host.page("PGD", "Child PG");
        Host.Response before = host.get(REST + "/publishing/" + child.getId(), "admin");
        // An unpublished page is new; after publishing it is synchronised.
        assertTrue(before.body, before.body.contains("\"syncState\":\"new\""));
        as("admin", () -> { ((PublishingManager) host.bean("publishingManager")).publishPageWithoutCheckingPermissions(child, null, true); return null; });
        Host.Response after = host.get(REST + "/publishing/" + child.getId(), "admin");
        assertTrue(after.body, after.body.contains("\"syncState\":\"synchronised\""));
        assertTrue(host.get(REST + "/publishing/space/PGD", "admin").body.contains("\"isDraft\":true"));
        // guest gets 404 for the space state, not 403.
        assertEquals(404, host.get(REST + "/publishing/space/PGD", "guest").status);
    }

    @Test
    public void webFragments() throws Exception {
        spaces("PH", true);
        String draftView = host.get("/display/PHD/Child%20PH", "admin").body;
        // The draft page shows the draft and publish-space fragments but not the public one, and
        // the published copy shows only the public one.
        assertTrue(draftView, draftView.contains("id=\"publishing-draft\""));
        assertTrue(draftView, draftView.contains("id=\"publishing-publish-space\""));
        assertFalse(draftView, draftView.contains("id=\"publishing-public\""));
        as("admin", () -> { ((PublishingManager) host.bean("publishingManager")).publishPageWithoutCheckingPermissions(host.page("PHD", "Child PH"), null, true); return null; });
        String publicView = host.get("/display/PHP/Child%20PH", "admin").body;
        assertTrue(publicView, publicView.contains("id=\"publishing-public\""));
        assertFalse(publicView, publicView.contains("id=\"publishing-draft\""));
    }

    @Test
    public void repairRestrictedPages() throws Exception {
        spaces("PI", true);
        ReorderSpacePagesSupportAction notPublic = action(ReorderSpacePagesSupportAction.class, "PID");
        // On the draft PID the repair answers error with the notpublic message.
        assertEquals("error", as("admin", notPublic::reorderSpace));
        assertEquals(host.i18n("publishing.task.reorder.error.notpublic"), notPublic.getErrorMessage());

        // the form, and the refusal on a draft space, render before any task exists
        assertEquals(200, host.get("/spaces/publishing/viewreorderpages.action?key=PIP", "admin").status);
        // A form post with the draft key shows the error; with the public key it starts a task and
        // shows it.
        assertTrue(host.post("/spaces/publishing/reorderpages.action", "admin", "application/x-www-form-urlencoded", "key=PID").body.contains("id=\"error\""));
        Host.Response started = host.post("/spaces/publishing/reorderpages.action", "admin", "application/x-www-form-urlencoded", "key=PIP");
        assertTrue(started.body, started.body.contains("id=\"task\""));
        ReorderSpacePagesSupportAction repair = action(ReorderSpacePagesSupportAction.class, "PIP");
        assertEquals("success", as("admin", repair::reorderSpace));
        // PIP has no restricted pages yet, so nothing is counted: 0 of 0.
        assertTrue(await(repair.getTaskId()), await(repair.getTaskId()).contains("0 of 0 pages repaired"));
    }

    /** The view restriction that the host leaves on a page with phantom restrictions (found by its class name). */
    static class NeverPermittedContentPermissionSet extends ContentPermissionSet {
        NeverPermittedContentPermissionSet(AbstractPage page) { super("View", page); }
    }

    @Test
    public void repairsARestrictedPageAmongItsSiblings() throws Exception {
        spaces("PT", true);
        AbstractPage top = host.savePage("admin", "PTP", "Top PT", "<p>top</p>", "storage", null, null, false);
        host.savePage("admin", "PTP", "A PT", "<p>a</p>", "storage", top.getId(), null, false);
        AbstractPage b = host.savePage("admin", "PTP", "B PT", "<p>b</p>", "storage", top.getId(), null, false);
        // Added straight to B's permission sets, so B is the one restricted sibling. The repair
        // must count 1 of 1 and keep Top PT as its parent.
        b.getContentPermissionSets().add(new NeverPermittedContentPermissionSet(b));
        ReorderSpacePagesSupportAction repair = action(ReorderSpacePagesSupportAction.class, "PTP");
        assertEquals("success", as("admin", repair::reorderSpace));
        assertTrue(await(repair.getTaskId()), await(repair.getTaskId()).contains("1 of 1 pages repaired"));
        assertEquals("Top PT", ((Page) host.page("PTP", "B PT")).getParent().getTitle());
    }

    @Test
    public void migrationPreflightChecks() throws Exception {
        spaces("PJ", true);
        PublishingPreCheckRepository checks = (PublishingPreCheckRepository) host.bean("publishingPreCheckRepository");
        // Three checks are registered, and two of them are run below by id.
        assertEquals(3, checks.getAvailableChecks().size());
        // Only PJD is in the plan, so its counterpart PJ public is missing: the check blocks and
        // its CSV row names that space. With both spaces in the plan it succeeds.
        CheckResult counterparts = checks.executeCheck("source-target-space-restriction-check",
                new MigrationPlanContext("plan", Set.of(new Container("PJD"))));
        assertEquals(CheckStatus.BLOCKING, counterparts.getStatus());
        assertTrue(counterparts.getCsvFileContent().getRows().get(0).contains("PJ public"));
        assertEquals(CheckStatus.SUCCESS, checks.executeCheck("source-target-space-restriction-check",
                new MigrationPlanContext("plan", Set.of(new Container("PJD"), new Container("PJP")))).getStatus());
        // A group view restriction on Child PJ makes restrictions-check warn and name the group in
        // its first CSV row.
        host.bean(ContentPermissionManager.class).addContentPermission(ContentPermission.createGroupPermission("View", "confluence-administrators"), host.page("PJD", "Child PJ"));
        CheckResult restrictions = checks.executeCheck("restrictions-check", new MigrationPlanContext("plan", Set.of(new Container("PJD"))));
        assertEquals(CheckStatus.WARNING, restrictions.getStatus());
        assertTrue(restrictions.getCsvFileContent().getRows().toString(), restrictions.getCsvFileContent().getRows().get(0).contains("confluence-administrators"));
    }

    @Test
    public void exportMigrationData() throws Exception {
        Space[] s = spaces("PK", true);
        MigrationAction action = action(MigrationAction.class, null);
        // Exports both spaces of the pair, with their keys comma-separated.
        action.setSpaceKeys("PKD,PKP");
        assertEquals("success", as("admin", action::execute));
        String json = action.getMigrationStr();
        // Nothing is published yet, so the draft's entry is a source with the state new.
        assertTrue(json, json.contains("\"spaceId\":\"" + s[0].getId() + "\""));
        assertTrue(json, json.contains("\"spaceType\":\"source\""));
        assertTrue(json, json.contains("\"publishingState\":\"new\""));
    }

    @Test
    public void usageStatistics() throws Exception {
        PublishingStatisticsManager stats = (PublishingStatisticsManager) host.bean(PLUGIN, "publishingStatisticsManager");
        // Statistics are switched on before the event is published.
        stats.enableStats(true);
        // Taken before publishing, so the recorded time in milliseconds must not be earlier than
        // this.
        long before = System.currentTimeMillis();
        host.bean(EventPublisher.class).publish(new SpacePublishedActionEvent());
        // The processor's value is read as text and parsed to a long.
        Object latest = ((PublishingDataCollector) host.bean(PLUGIN, "publishingDataCollector")).getAnalyticsFields(
                java.util.List.of(PublishingDataCollector.LATEST_SPACE_PUBLISHED)).get(0).getProcessor().execute();
        assertTrue(String.valueOf(latest), Long.parseLong(String.valueOf(latest)) >= before);
        assertEquals(200, host.post(REST + "/analytics/ack", "admin", "application/json", "").status);
    }

    @Test
    public void eventsForOtherPlugins() throws Exception {
        spaces("PV", true);
        // Cleared so that get(0) below is the add event of this publish.
        host.clearEvents();
        AbstractPage child = host.page("PVD", "Child PV");
        as("admin", () -> { ((PublishingManager) host.bean("publishingManager")).publishPageWithoutCheckingPermissions(child, null, true); return null; });
        PagePublishedEvent added = host.events(PageAddedPublishedEvent.class).get(0);
        assertEquals(child.getId(), added.getDraftPage().getId());
        assertEquals("PVP", added.getPublishedPage().getSpaceKey());
        // The event carries the draft page, the public copy in PVP and the publisher admin.
        assertEquals("admin", added.getPublisher().getName());
    }

    @Test
    public void reportingSupplier() throws Exception {
        Space[] s = spaces("PU", true);
        // The destination of the draft is the public space itself.
        assertEquals(s[1], SupplierAssistant.getInstance().findValue(s[0], "publishing:destination", false));
        // space keys come from the Reporting app while it is enabled, else from this supplier
        assertNull(SupplierAssistant.getInstance().findValue(s[1], "publishing:source > publishing:key", false));
        String reporting = "net.customware.confluence.plugin.reporting";
        // Once the plug-in is disabled and its disable event published, this supplier answers the
        // source key, PUD.
        host.bean(PluginAccessor.class).getPlugin(reporting).disable();
        host.bean(EventPublisher.class).publish(new PluginDisableEvent(this, reporting));
        try {
            assertEquals("PUD", SupplierAssistant.getInstance().findValue(s[1], "publishing:source > publishing:key", false));
        } finally {
            // Re-enabled in finally, together with its event, so later tests see the plug-in
            // enabled.
            host.bean(PluginAccessor.class).getPlugin(reporting).enable();
            host.bean(EventPublisher.class).publish(new PluginEnableEvent(this, reporting));
        }
    }

    @Test
    public void clientUi() throws Exception {
        // The locale en_GB yields the language code en in the page.
        Host.Response ui = host.get("/plugins/servlet/publishing/client?loc=en_GB", "admin");
        assertEquals(200, ui.status);
        assertTrue(ui.body, ui.body.contains("data-username=\"admin\""));
        assertTrue(ui.body, ui.body.contains("lang=\"en\""));
    }
}
