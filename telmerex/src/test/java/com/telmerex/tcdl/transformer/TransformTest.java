/*
 * Exercises the TCDL transformers end to end: each test gets a processor by class name from
 * TCDLProcessorProvider, runs transformItem on a page held in a MemoryStorage, and compares the
 * text stored at TRANSFORMED with expected ASP.NET controls, JSP tags or inline ASP.NET script.
 * Failure tests unwrap the ProcessingException with rootCause to check the innermost message, and
 * one test drives the deprecated file-based TCDLDefaultTransformer in a temporary folder.
 */
package com.telmerex.tcdl.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.transformer.TCDLDefaultTransformer;
import com.telmerex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransformTest {

    /**
     * Used to build expected strings, so they match the line breaks the transformer writes on the
     * running platform.
     */
    private static final String NL = FileUtils.LINE_SEPARATOR;
    private static final File PAGE = new File("/items/page.tcdl");
    /**
     * Each transformItem call here must return this file, in a transformed folder beside the
     * source, and the result is read from storage under this key.
     */
    private static final File TRANSFORMED = new File("/items/transformed/page.tcdl");

    /**
     * Reads the shared sample page from the test classpath as UTF-8; a missing resource surfaces
     * as a NullPointerException from readAllBytes.
     */
    private static String page() throws IOException {
        try (InputStream in = TransformTest.class.getResourceAsStream("/transform/page.tcdl")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A null language keeps the processor's default dynamic component language; the input is
     * stored as UTF-8 under PAGE, the returned file must equal TRANSFORMED, and the stored result
     * is decoded back as UTF-8.
     */
    private static String transform(String className, String language, String input) throws Exception {
        TCDLProcessor processor = TCDLProcessorProvider.forClassName(className);
        if (language != null) {
            processor.setDynamicComponentLanguage(language);
        }
        MemoryStorage storage = new MemoryStorage().with(PAGE, input);
        assertEquals(TRANSFORMED, processor.transformItem("tcm:1-10-64", PAGE, "UTF-8", storage));
        return storage.text(TRANSFORMED);
    }

    /**
     * Follows getCause until it is null, so assertions see the innermost exception however many
     * layers of wrapping the processor adds.
     */
    private static Throwable rootCause(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }

    @Test
    void transformsEveryTagToAspNetControls() throws Exception {
        // With no language set, TCDLTransformer turns every tag into a cd: server control; the
        // \r\n after TargetGroup is expected literally rather than as NL, and quotes in
        // LinkAttributes are re-escaped as &#34;.
        assertEquals("first line" + NL
                + "<cd:PageLink runat=\"server\" PageURI=\"tcm:1-20-64\" Anchor=\"\" LinkText=\"Home\""
                + " LinkAttributes=\"class=&#34;nav&#34;\" TextOnFail=\"true\" Parameters=\"$[query]\"/>"
                + "<cd:ComponentLink runat=\"server\" PageURI=\"tcm:1-10-64\" ComponentURI=\"tcm:1-30-16\""
                + " TemplateURI=\"tcm:1-31-32\" AddAnchor=\"true\" LinkText=\"News\" LinkAttributes=\"\" TextOnFail=\"false\"/>"
                + "<cd:BinaryLink runat=\"server\" BinaryURI=\"tcm:1-40-16\" VariantID=\"small\" Anchor=\"\" LinkText=\"Logo\""
                + " LinkAttributes=\"\" TextOnFail=\"false\"/>"
                + "<cd:TargetGroup runat=\"server\" ItemURI=\"tcm:1-10-64\">\r\n"
                + "<cd:Conditions runat=\"server\" Negate=\"false\" Operator=\"AND\">" + NL
                + "<cd:Conditions runat=\"server\" Negate=\"false\" Operator=\"OR\">" + NL
                + "<cd:Condition runat=\"server\" Type=\"TrackingKey\" Operator=\"&gt;\" Negate=\"false\" Name=\"sports\" Value=\"5\"/>" + NL
                + "<cd:Condition runat=\"server\" Type=\"CustomerCharacteristic\" Operator=\"equals\" Negate=\"true\" Name=\"country\" Value=\"NL\"/>" + NL
                + "</cd:Conditions>" + NL + "</cd:Conditions>" + NL
                + "<cd:ComponentPresentation runat=\"server\" PageURI=\"tcm:1-10-64\" ComponentURI=\"tcm:1-50-16\" TemplateURI=\"tcm:1-51-32\"/>"
                + "</cd:TargetGroup>Embedded body"
                + "<cd:IncrementKey runat=\"server\" ItemURI=\"tcm:1-10-64\" Name=\"sports\" ComponentURI=\"tcm:1-50-16\"/>"
                + "<%" + NL + "Done();" + NL + "%>" + NL
                + "<cd:TaxonomyControl runat=\"server\" TaxonomyURI=\"tcm:1-70-512\" ContextKeyword=\"sports\" ShowRoot=\"true\""
                + " ShowEmptyKeywords=\"true\" ShowDescription=\"false\" PageRedirect=\"\" KeywordParameterName=\"Keyword\"/>",
                transform("com.telmerex.deployer.TCDLTransformer", null, page()));
    }

    @Test
    void transformsToJspTags() throws Exception {
        String out = transform("com.telmerex.transformer.TCDLDefaultTransformer", "JSP", page());
        // Only fragments are checked: JSP output uses the telmerex: prefix, lower-camel attribute
        // names and no runat attribute.
        assertTrue(out.startsWith("first line" + NL + "<telmerex:PageLink pageURI=\"tcm:1-20-64\" anchor=\"\" linkText=\"Home\""), out);
        assertTrue(out.contains("<telmerex:TargetGroup itemURI=\"tcm:1-10-64\">\r\n<telmerex:Conditions negate=\"false\" operator=\"AND\">"), out);
        assertTrue(out.contains("<telmerex:IncrementKey itemURI=\"tcm:1-10-64\" name=\"sports\" componentURI=\"tcm:1-50-16\"/>"), out);
    }

    @Test
    void languageNoneDropsTheCodeAndRelCopiesTheInput() throws Exception {
        // HTML leaves only the plain text Embedded body, dropping every tag and the script block,
        // while REL returns the page unchanged.
        assertEquals("Embedded body", transform("com.telmerex.deployer.TCDLTransformer", "HTML", page()));
        assertEquals(page(), transform("com.telmerex.deployer.TCDLTransformer", "REL", page()));
    }

    @Test
    void legacyTransformerWritesAspNetScript() throws Exception {
        String out = transform("com.telmerex.transformer.ASPDotNETTransformer", "JSP", page());
        // Even with JSP set, the legacy transformer emits inline ASP.NET script, keeping &quot; in
        // link attributes and wrapping the conditions in one if block.
        assertTrue(out.startsWith("first line<%@ Import Namespace=\"Telmerex.ContentDelivery.WAI\"%>"), out);
        assertTrue(out.contains("<%Response.Write(pageLink.GetLinkAsString(\"tcm:1-20-64\", \"\", \"class=&quot;nav&quot;\", \"Home\", true, \"\")); %>"), out);
        assertTrue(out.contains(" if ( (  (trackingKeys.GetKey(\"sports\") > 5 ) ||  !(((customerCharacteristics.GetValue(\"country\") != null)"
                + " && (customerCharacteristics.GetValue(\"country\").Equals(\"NL\"))) ) )  ) {\n"
                + "%><%Response.Write(componentPresentationAssembler.GetContent(\"tcm:1-50-16\", \"tcm:1-51-32\")); %><%\n }\n%>"), out);
    }

    @Test
    void legacyTransformerJoinsTopLevelConditionGroupsWithTheGroupsOperator() throws Exception {
        String out = transform("com.telmerex.transformer.ASPDotNETTransformer", null, "<tcdl:TargetGroup>"
                + "<tcdl:Conditions operator=\"OR\"><tcdl:Condition type=\"TrackingKey\" operator=\"&gt;\"><tcdl:Name>a</tcdl:Name><tcdl:Value>1</tcdl:Value></tcdl:Condition></tcdl:Conditions>"
                + "<tcdl:Conditions operator=\"AND\"><tcdl:Condition type=\"TrackingKey\" operator=\"&lt;\"><tcdl:Name>b</tcdl:Name><tcdl:Value>2</tcdl:Value></tcdl:Condition></tcdl:Conditions>"
                + "<tcdl:ComponentPresentation type=\"Dynamic\" componentURI=\"tcm:1-50-16\" templateURI=\"tcm:1-51-32\"/></tcdl:TargetGroup>");
        // Here the groups' own operators are OR then AND, and the expected join between the two
        // groups is ||.
        assertTrue(out.contains(" if ( (  (trackingKeys.GetKey(\"a\") > 1 ) )   ||   (  (trackingKeys.GetKey(\"b\") < 2 ) )  ) {"), out);
    }

    @Test
    void aGreaterThanInsideAQuotedValueDoesNotEndTheTag() throws Exception {
        // The > sits inside a quoted attribute value, so the tag must end only at the > after the
        // closing quote.
        String page = "<tcdl:Link type=\"Page\" destination=\"tcm:1-20-64\" linkAttributes=\"title=&quot;a>b&quot;\">Home</tcdl:Link>";
        String out = transform("com.telmerex.transformer.ASPDotNETTransformer", null, page);
        // Without textOnFail the legacy script passes null, whereas TCDLTransformer writes
        // TextOnFail="false" and re-escapes the value as &#34; and &gt;.
        assertTrue(out.contains("<%Response.Write(pageLink.GetLinkAsString(\"tcm:1-20-64\", \"\", \"title=&quot;a>b&quot;\", \"Home\", null, \"\")); %>"), out);
        assertEquals("<telmerex:PageLink runat=\"server\" PageURI=\"tcm:1-20-64\" Anchor=\"\" LinkText=\"Home\""
                + " LinkAttributes=\"title=&#34;a&gt;b&#34;\" TextOnFail=\"false\" Parameters=\"\"/>",
                transform("com.telmerex.deployer.TCDLTransformer", null, page));
    }

    @Test
    @SuppressWarnings("deprecation")
    void deprecatedVariantTransformsLocalFiles(@TempDir Path folder) throws Exception {
        Path source = Files.writeString(folder.resolve("item.tcdl"), "<p>\r\n<tcdl:Comment>x</tcdl:Comment>\n</p>");
        TCDLDefaultTransformer transformer = new TCDLDefaultTransformer();
        transformer.configure(new Configuration("TCDLEngine"));

        // The deprecated API takes a real source file and output folder and returns the file it
        // wrote there under the source's name.
        File result = transformer.transform("tcm:1-10-64", source.toFile(), "UTF-8",
                Files.createDirectory(folder.resolve("out")).toFile());

        assertEquals(folder.resolve("out/item.tcdl").toFile(), result);
        // The line terminator before the tag stays; the engine drops the one right after a tag.
        assertEquals("<p>\r\n</p>", Files.readString(result.toPath()));
    }

    @Test
    void theSourceIsDecodedWithTheGivenCharset() throws Exception {
        MemoryStorage storage = new MemoryStorage();
        // The source is stored as UTF-16 bytes, so the é survives only if the given charset is
        // used; this first result is read through text, which decodes UTF-8.
        storage.files.put(PAGE, "<p>caf\u00e9</p>".getBytes(StandardCharsets.UTF_16));
        TCDLProcessorProvider.forClassName("com.telmerex.deployer.TCDLTransformer").transformItem("tcm:1-10-64", PAGE, "UTF-16", storage);
        assertEquals("<p>caf\u00e9</p>", storage.text(TRANSFORMED));

        // The storage is reused: the ASP.NET transformer's output replaces the first result at
        // TRANSFORMED and is decoded as UTF-16 from its raw bytes.
        storage.files.put(PAGE, "<p>caf\u00e9</p>".getBytes(StandardCharsets.UTF_16));
        TCDLProcessorProvider.forClassName("com.telmerex.transformer.ASPDotNETTransformer").transformItem("tcm:1-10-64", PAGE, "UTF-16", storage);
        assertEquals("<p>caf\u00e9</p>", new String(storage.files.get(TRANSFORMED), StandardCharsets.UTF_16));
    }

    @Test
    void unknownTransformerClassIsAConfigurationError() {
        // An unknown class name fails already in forClassName, as a ConfigurationException rather
        // than a ProcessingException.
        assertThrows(ConfigurationException.class, () -> TCDLProcessorProvider.forClassName("com.telmerex.NoSuchTransformer"));
    }

    @Test
    void tagWithoutRequiredAttributeFailsTheTransform() {
        // The Dynamic component presentation lacks templateURI; the error arrives wrapped, so its
        // message is checked on the root cause.
        ProcessingException e = assertThrows(ProcessingException.class, () -> transform("com.telmerex.deployer.TCDLTransformer", null,
                "<tcdl:ComponentPresentation type=\"Dynamic\" componentURI=\"tcm:1-2-16\"/>"));
        Throwable cause = rootCause(e);
        assertTrue(cause.getMessage().startsWith("Required parameter TemplateURI missing"), cause.getMessage());
    }

    @Test
    void aTagLeftOpenInsideACommentIsReportedAsUnbalanced() {
        // The Comment is never closed and the Link inside it stays open, so input ends with tags
        // still open.
        ProcessingException e = assertThrows(ProcessingException.class, () -> transform("com.telmerex.deployer.TCDLTransformer", null,
                "<tcdl:Comment><tcdl:Link type=\"Page\" destination=\"tcm:1-20-64\">Home"));
        Throwable cause = rootCause(e);
        assertTrue(cause.getMessage().startsWith("Unbalanced tags in TCDL file"), cause.getMessage());
        // The expected fragment keeps the message's exact spacing, including the two spaces after
        // Link.
        assertTrue(cause.getMessage().contains("TAG:Link  (0) Param=false  Mode=1  Class=none"), cause.getMessage());
    }
}
