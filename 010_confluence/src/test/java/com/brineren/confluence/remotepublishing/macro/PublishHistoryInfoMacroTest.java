package com.brineren.confluence.remotepublishing.macro;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.remotepublishing.PublishHistoryManager;
import com.brineren.confluence.remotepublishing.model.PublishHistoryInfo;
import com.brineren.confluence.remotepublishing.model.RemotePageManifest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The publish-history-info macro on a page view of the host, after a publish was recorded. */
public class PublishHistoryInfoMacroTest {
    private static final String PLUGIN = "com.brineren.remotepublishing";
    private static Host host;

    @BeforeClass
    public static void startHost() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("standin.port", "0");
        settings.setProperty("standin.plugins", PLUGIN);
        host = Host.start(settings);
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.stop();
    }

    @Test
    public void pageViewShowsTheRemoteTitleOfTheLatestPublish() throws Exception {
        AbstractPage page = host.savePage("admin", "DOC", "Published page", "Remote title: {publish-history-info:title}", "wiki", null, null, false);
        RemotePageManifest manifest = new RemotePageManifest();
        manifest.setTitle("Remote copy");
        host.bean(PLUGIN, PublishHistoryManager.class).addPublishHistoryInfo(page, "", new PublishHistoryInfo(manifest, "http://127.0.0.1/remote", null));

        Host.Response view = host.get("/display/DOC/Published+page", "user");

        assertEquals(200, view.status);
        assertTrue(view.body, view.body.contains("Remote title: Remote copy"));
    }
}
