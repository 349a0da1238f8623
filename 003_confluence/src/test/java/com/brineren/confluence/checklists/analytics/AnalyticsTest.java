/*
 * Tests the usage statistics of the checklists plug-in through the AnalyticsManager bean it
 * registers as analyticsManager. Stats are gathered by the checklistsAnalyticsJob job or by
 * resolveAnalytics, read with popStats, and written into viewed pages as meta tags until the
 * browser posts to the ack endpoint. AnalyticsManagerFacade chooses the extended manager for a
 * paid licence and the evaluation manager for an evaluation one; the tests build facades by hand
 * with made-up licences to reach both. The @Before method acknowledges stats before every test so
 * none carry over from another.
 */
package com.brineren.confluence.checklists.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.brineren.confluence.analytics.AnalyticsManager;
import com.brineren.confluence.checklists.ChecklistMacroTest;
import java.lang.reflect.Proxy;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

/** Usage statistics of the checklists plug-in (the 006 analytics pieces it registers). */
public class AnalyticsTest {
    private static final String KEY = "com.brineren.checklists";
    private static Host host;
    private static AnalyticsManager analytics;

    @BeforeClass
    public static void start() throws Exception {
        host = ChecklistMacroTest.start(KEY);
        // One page with one checklist and one checklist-label macro, so the counts expected later
        // are 1, 1 and 0 for the log macro.
        host.savePage("admin", "DOC", "List", "{checklist}{checklist-label:Done}{checklist}", "wiki", null, null, false);
        analytics = (AnalyticsManager) host.bean(KEY, "analyticsManager");
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    @Before
    public void noStats() {
        analytics.ackStats();
    }

    @Test
    public void scheduledJobGathersTheEvaluationStatsWhileThereIsNoLicence() throws Exception {
        // With no licence installed the job yields the evaluation stats: app chks, version 1.0,
        // appSen ---, a token and no instanceId.
        assertEquals("SUCCESS", host.runJob("checklistsAnalyticsJob").getRunOutcome().name());
        Map<String, Object> stats = analytics.popStats();
        assertEquals("chks", stats.get("app"));
        assertEquals("1.0", stats.get("version"));
        assertEquals("---", stats.get("appSen"));
        assertNotNull(stats.get("brinerenToken"));
        assertFalse(stats.containsKey("instanceId"));
    }

    @Test
    public void pageViewCarriesTheStatsUntilTheBrowserAcknowledgesThem() throws Exception {
        host.runJob("checklistsAnalyticsJob");
        // After the job has run, viewing the page carries the stats as ajs- meta tags; the ack
        // post clears them, so the next view carries none.
        assertTrue(host.get("/display/DOC/List", "admin").body.contains("<meta name=\"ajs-com.brineren.checklists-stats-app\" content=\"chks\" />"));
        assertEquals(200, host.post("/rest/checklists/1.0/analytics/ack", "admin", "application/json", "").status);
        assertFalse(analytics.hasStats());
        assertFalse(host.get("/display/DOC/List", "admin").body.contains("ajs-com.brineren.checklists-stats"));
    }

    @Test
    public void paidLicenceSwitchesToTheExtendedStatsWithMacroCounts() throws Exception {
        ExtendedAnalyticsManager extended = host.bean(KEY, ExtendedAnalyticsManager.class);
        // licence(false) is a paid licence, for which the facade returns the extended manager; the
        // dispatcher hands its calls to the manager the facade returns.
        AnalyticsManagerFacade facade = new AnalyticsManagerFacade(licence(false), extended, host.bean(KEY, EvaluationAnalyticsManager.class));
        AnalyticsManager dispatcher = new AnalyticsManagerDispatcher(facade);
        assertSame(extended, facade.getAnalyticsManager());
        assertTrue(dispatcher.showDisableAnalyticsToggleButton());
        dispatcher.resolveAnalytics();
        Map<String, Object> stats = dispatcher.popStats();
        assertEquals(1, stats.get("checklistMacroTotal"));
        assertEquals(1, stats.get("checklistLabelMacroTotal"));
        assertEquals(0, stats.get("checklistLogMacroTotal"));
        EvaluationAnalyticsManager evaluation = host.bean(KEY, EvaluationAnalyticsManager.class);
        // licence(true) is an evaluation licence, for which the facade returns the evaluation
        // manager instead.
        assertSame(evaluation, new AnalyticsManagerFacade(licence(true), extended, evaluation).getAnalyticsManager());
    }

    @Test
    public void adminSwitchStoresTheSettingThatTheExtendedManagerReads() throws Exception {
        assertTrue(host.get("/admin/plugins/checklists/view.action", "admin").body.contains(host.i18n("com.brineren.checklists.admin.stats.evaluation")));
        // statsEnabled=false switches off only the extended manager; the analyticsManager bean
        // stays enabled.
        host.post("/admin/plugins/checklists/save.action", "admin", "application/x-www-form-urlencoded", "statsEnabled=false");
        assertFalse(host.bean(KEY, ExtendedAnalyticsManager.class).isEnabled());
        assertTrue(analytics.isEnabled());
        host.post("/admin/plugins/checklists/save.action", "admin", "application/x-www-form-urlencoded", "statsEnabled=true");
        assertTrue(host.bean(KEY, ExtendedAnalyticsManager.class).isEnabled());
    }

    @Test
    public void apiKeepsTimestampsAndCountsMacroPages() throws Exception {
        // An entry that was never set reads as 0; after setting it the stored timestamp is above
        // zero.
        assertEquals(0L, analytics.getTimestampAnalyticsEntry("checklists.test.last"));
        analytics.setTimestampAnalyticsEntry("checklists.test.last");
        assertTrue(analytics.getTimestampAnalyticsEntry("checklists.test.last") > 0);
        assertEquals(1, analytics.countPagesWithMacro("checklist-label"));
        // A blank macro name matches no pages.
        assertEquals(0, analytics.countPagesWithMacro(" "));
    }

    /** A plug-in licence (test only): an evaluation one or a paid one. */
    private static PluginLicenseManager licence(boolean evaluation) {
        // The proxy answers isEvaluation with the flag, isValid with true, any method returning
        // Option with Option.none(), and every other method with null.
        PluginLicense licence = (PluginLicense) Proxy.newProxyInstance(AnalyticsTest.class.getClassLoader(), new Class<?>[] {PluginLicense.class},
                (proxy, method, args) -> method.getName().equals("isEvaluation") ? evaluation
                        : method.getName().equals("isValid") ? true : method.getReturnType() == Option.class ? Option.none() : null);
        // Only getLicense is overridden, returning the proxy wrapped in Option.some.
        return new PluginLicenseManager(KEY) {
            @Override
            public Option<PluginLicense> getLicense() {
                return Option.some(licence);
            }
        };
    }
}
