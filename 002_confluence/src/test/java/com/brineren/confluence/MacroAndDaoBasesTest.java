/*
 * Tests the wiki macro base and the two DAO bases against a running host. GreetMacro is a minimal
 * macro on NoBodyBaseMacro, and greet builds its parameter map the way wiki markup would. The DAO
 * test builds anonymous subclasses of the Bandana DAO base and the content property DAO base. It
 * wires each to the host's manager and checks the space-versus-global fallback, the key suffixes,
 * and the serialize and deserialize hooks.
 */
package com.brineren.confluence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.dao.AbstractContentPropertyDao;
import com.brineren.confluence.dao.AbstractXstreamBandanaDao;
import com.brineren.confluence.macro.NoBodyBaseMacro;
import com.thoughtworks.xstream.XStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

/** The wiki macro bases, as a macro of a plug-in uses them; the Bandana and content property DAO bases. */
public class MacroAndDaoBasesTest {
    private static Host host;

    @BeforeClass
    public static void start() throws Exception {
        Properties p = new Properties();
        p.setProperty("standin.port", "0");
        host = Host.start(p);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    /** A macro as the plug-ins write them on the bases: {greet:name|times=2}. */
    static class GreetMacro extends NoBodyBaseMacro {
        protected Logger getLogger() { return Logger.getLogger(GreetMacro.class); }

        public String execute(Map parameters, RenderContext context) throws MacroException {
            // The name may come as name= or as the unnamed first parameter "0"; true makes it
            // required.
            String name = getParam(parameters, new String[] {"name", "0"}, true);
            // times defaults to 1 when absent.
            int times = getParamAsInt(parameters, "times", 1);
            // render goes through the sub-renderer set in greet. The tests show it wraps the text
            // in a paragraph and escapes markup.
            return render(getPage(context).getTitle() + ": hello " + name.repeat(times), context);
        }
    }

    private static String greet(String raw) throws Exception {
        GreetMacro macro = new GreetMacro();
        // The sub-renderer must be set before execute, since render depends on it.
        macro.setSubRenderer(host.bean(SubRenderer.class));
        Map<String, String> params = new HashMap<>();
        // Each part separated by | is split at its first =. A part with no = is the unnamed value
        // under "0", so "bob|times=2" yields {0=bob, times=2}.
        for (String part : raw.split("\\|")) {
            String[] kv = part.split("=", 2);
            params.put(kv.length == 2 ? kv[0] : "0", kv[kv.length - 1]);
        }
        return macro.execute(params, "", host.page("DOC", "Home").toPageContext());
    }

    @Test
    public void macroReadsItsParametersAndPageAndRendersThroughTheHost() throws Exception {
        assertEquals("<p>Home: hello bobbob</p>", greet("bob|times=2"));
        assertEquals("<p>Home: hello &lt;b&gt;</p>", greet("name=<b>"));
    }

    @Test
    public void missingOrNonNumericParametersAreMacroErrors() throws Exception {
        // "times=2" has no name at all, and "times=two" is not a number. Both must raise a
        // MacroException mentioning the parameter.
        for (String raw : new String[] {"times=2", "bob|times=two"}) {
            try {
                greet(raw);
                fail(raw);
            } catch (MacroException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("parameter"));
            }
        }
    }

    @Test
    public void daoKeepsValuesPerSpaceOverTheGlobalOnesAndOnPages() throws Exception {
        AbstractXstreamBandanaDao settings = new AbstractXstreamBandanaDao() {
            public String getBandanaKey() { return "test.settings."; }
            protected void registerAliases(XStream xStream) { xStream.alias("settings", HashMap.class); }
        };
        settings.setBandanaManager(host.bean(BandanaManager.class));
        // Called after the manager is set, in the order a container would initialise the bean.
        settings.afterPropertiesSet();
        settings.setValue("colour", new HashMap<>(Map.of("a", "red")));
        settings.setValue("DOC", "size", new HashMap<>(Map.of("a", "big")));
        // colour was stored only globally, yet the DOC lookup returns it, falling back from space
        // to global.
        assertEquals(Map.of("a", "red"), settings.getValue("DOC", "colour"));
        assertEquals(Map.of("a", "big"), settings.getValue("DOC", "size"));
        // size was stored only for DOC, so the global lookup finds nothing.
        assertNull(settings.getValue("size"));

        AbstractContentPropertyDao notes = new AbstractContentPropertyDao() {
            protected String getPropertyKey() { return "test.note"; }
            protected String serialize(Object object) { return String.valueOf(object); }
            // Upper-casing on read proves that getProperty passes stored text through deserialize:
            // "draft" comes back as "DRAFT".
            protected Object deserialize(String value) { return value.toUpperCase(); }
        };
        notes.setContentPropertyManager(host.bean(ContentPropertyManager.class));
        AbstractPage home = host.page("DOC", "Home");
        notes.setProperty(home, "draft", ".1");
        assertEquals("DRAFT", notes.getProperty(home, ".1"));
        // Without the ".1" suffix the key differs, so nothing is found.
        assertNull(notes.getProperty(home));
    }
}
