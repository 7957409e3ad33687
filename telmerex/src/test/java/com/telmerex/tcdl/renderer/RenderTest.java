/*
 * Renders TCDL straight to final page text. Link, presentation, taxonomy and visitor data are read
 * from files copied out of test resources into a temporary folder. The folder is passed through
 * the telmerex.runtime.data system property before each test and cleared after it, because system
 * properties are shared by the whole JVM.
 */
package com.telmerex.tcdl.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.configuration.Configuration;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.tcdl.TCDLRenderer;
import com.telmerex.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderTest {

    @TempDir
    Path data;

    @BeforeEach
    void writeRuntimeData() throws IOException {
        // Each run starts from fresh copies, so the visitor file checked after rendering never
        // carries values from an earlier test.
        for (String file : new String[] {"links.txt", "presentations.txt", "taxonomy.txt", "visitor.txt"}) {
            Files.writeString(data.resolve(file), resource(file));
        }
        System.setProperty("telmerex.runtime.data", data.toString());
    }

    @AfterEach
    void forgetRuntimeData() {
        System.clearProperty("telmerex.runtime.data");
    }

    private static String resource(String name) throws IOException {
        // A missing resource leaves in null, and readAllBytes then throws NullPointerException.
        try (InputStream in = RenderTest.class.getResourceAsStream("/render/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void rendersEveryTagToFinalText() throws Exception {
        TCDLRenderer renderer = new TCDLRenderer();
        renderer.configure(new Configuration("TCDLEngine"));
        StringWriter out = new StringWriter();

        renderer.process("tcm:1-10-64", resource("page.tcdl"), Collections.singletonMap("target", "tcm:1-20-64"), out);

        // The expected text contains no tcdl tags, so every tag in page.tcdl must be replaced by
        // rendered HTML or text.
        assertEquals("first line" + FileUtils.LINE_SEPARATOR
                + "<a href=\"/home.html?q=1\" class=\"nav\">Home</a>"
                + "<a href=\"/news.html#tcm:1-30-16\">News</a>"
                + "<a href=\"/logo-small.png\">Logo</a>"
                + "Gone"
                + "<div>Match report</div>"
                + "Embedded body"
                + "<ul><li><a href=\"?Keyword=tcm:1-71-1024\">Sports</a> All sports"
                + "<ul><li><a href=\"?Keyword=tcm:1-72-1024\">Tennis</a></li></ul></li></ul>", out.toString());
        // Rendering also persists the tracking key update back to visitor.txt, which this line
        // reads from disk.
        assertTrue(Files.readAllLines(data.resolve("visitor.txt")).contains("TrackingKey.sports=8"));
    }

    @Test
    void targetGroupComparesNumbersAndFailsOnOtherValues() throws Exception {
        TCDLRenderer renderer = new TCDLRenderer();
        renderer.configure(new Configuration("TCDLEngine"));
        StringWriter out = new StringWriter();
        // &lt; is the XML-escaped < operator; the body is expected because the visitor's balance
        // compares below 0.
        renderer.process("tcm:1-10-64", "<tcdl:TargetGroup><tcdl:Conditions operator=\"AND\"><tcdl:Condition type=\"CustomerCharacteristic\" operator=\"&lt;\">"
                + "<tcdl:Name>balance</tcdl:Name><tcdl:Value>0</tcdl:Value></tcdl:Condition></tcdl:Conditions>In debt</tcdl:TargetGroup>", null, out);
        assertEquals("In debt", out.toString());

        // A value that is not a number fails the whole render, and the cause carries the message
        // checked below.
        ProcessingException e = assertThrows(ProcessingException.class, () -> renderer.process("tcm:1-10-64",
                "<tcdl:TargetGroup><tcdl:Conditions operator=\"AND\"><tcdl:Condition type=\"CustomerCharacteristic\" operator=\"&lt;\">"
                        + "<tcdl:Name>age</tcdl:Name><tcdl:Value>old</tcdl:Value></tcdl:Condition></tcdl:Conditions>x</tcdl:TargetGroup>",
                null, new StringWriter()));
        assertTrue(e.getCause().getMessage().startsWith("Not a numeric target group value"), e.getCause().getMessage());
    }
}
