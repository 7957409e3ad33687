/*
 * Checks that an XML engine configuration drives a TCDL transformer. One page is run through a
 * transformer configured from engine-conf.xml and compared with the expected text. A configuration
 * whose tag bundle contains another bundle must fail to load.
 */
package com.telmerex.tcdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.util.FileUtils;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class EngineConfigurationTest {

    /**
     * The expected text uses the platform separator because the dependency block in the output is
     * expected to be joined with it.
     */
    private static final String NL = FileUtils.LINE_SEPARATOR;

    @Test
    void configurationSetsPropertiesTagsBundlesAndMarkers() throws Exception {
        TCDLTransformer transformer = new TCDLTransformer();
        transformer.configure(new XMLConfigurationReader().readConfiguration("engine-conf.xml"));

        StringWriter out = new StringWriter();
        // The dependency tag is expected to move ahead of the page markup, and the dynamic
        // presentation to gain the page URI given here; my:Note is dropped together with its text,
        // while tcdl:Link passes through unchanged.
        transformer.process("tcm:1-10-64",
                "<tcdl:Dependency Section=\"tcdl.initialization\" Value=\"Init();\"/><p>"
                        + "<tcdl:ComponentPresentation Type=\"Dynamic\" ComponentURI=\"tcm:1-2-16\" TemplateURI=\"tcm:1-3-32\"/>"
                        + "<my:Note>hidden</my:Note><tcdl:Link type=\"Page\">kept</tcdl:Link></p>",
                null, out);

        // The bundle's property replaces the one of the Properties section; markers come from the
        // configuration; only the configured tags are handled.
        assertEquals("[%" + NL + "Init();" + NL + "%]" + NL
                + "<p><bundle:ComponentPresentation runat=\"server\" PageURI=\"tcm:1-10-64\""
                + " ComponentURI=\"tcm:1-2-16\" TemplateURI=\"tcm:1-3-32\"/>"
                + "<tcdl:Link type=\"Page\">kept</tcdl:Link></p>", out.toString());
    }

    @Test
    void bundleHoldingABundleIsRefused() throws Exception {
        TCDLTransformer transformer = new TCDLTransformer();
        ConfigurationException e = assertThrows(ConfigurationException.class, () ->
                transformer.configure(new XMLConfigurationReader().readConfiguration("nested-bundle-conf.xml")));
        // Only the message text identifies the refused nesting, so this assertion pins its
        // wording.
        assertTrue(e.getMessage().contains("TagBundle not supported"));
    }
}
