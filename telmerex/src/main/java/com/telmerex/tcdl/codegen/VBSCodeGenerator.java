/*
 * Turns tag requests into VBScript for ASP pages. Each generate method registers declaration,
 * initialization and finalization statements with the output document through ensureDependency
 * under the "tcdl.*" section keys. It then appends or returns the inline statement that uses those
 * objects. generatorPageDirectives and generateCodeStatements write the collected sections out,
 * wrapping statements in the context's code block markers. Attribute text goes through
 * escapeMethodParameter before being placed in a VBScript string literal, while URIs are inserted
 * without escaping.
 */
package com.telmerex.tcdl.codegen;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.tags.TargetGroupTagHandler;
import com.telmerex.util.FileUtils;
import com.telmerex.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * A code generator that generates VBScript code for ASP pages.
 * </p>
 */
@SuppressWarnings("Duplicates")
public class VBSCodeGenerator implements CodeGenerator {

    /**
     * Supplies the item URI, publication URI, configuration properties and code block markers used
     * while generating.
     */
    private TransformContext context;
    /**
     * Document whose directive, declaration, initialization and finalization sections receive the
     * statements registered by every generate method.
     */
    private OutputDocument target;
    /**
     * Operators that are emitted directly as VBScript comparisons, mapped to a space-padded form;
     * membership alone selects the numeric branch in generateTargetGroupCondition.
     */
    private static Map numericOperatorConversions = new HashMap();

    /**
     * Each VBScript variable name is used in its Dim, its Set and every inline call, so renaming
     * one constant keeps all generated references consistent.
     */
    private static final String WAI_ASSEMBLER_CLASS = "cd_wai.ComponentPresentationAssembler";
    private static final String WAI_ASSEMBLER_VARIABLE = "cpAssembler";

    private static final String WAI_PAGE_CLASS = "cd_wai.ASPPage";
    private static final String WAI_PAGE_VARIABLE = "waiPage";

    /**
     * These two objects are obtained from waiPage during initialization, so they exist only after
     * generateWAIPageHeader has registered its statements.
     */
    private static final String WAI_TRACKINGKEYS_VARIABLE = "trackingKeys";
    private static final String WAI_CUSTOMERCHARACTERISTICS_VARIABLE = "customerCharacteristics";

    private static final String WAI_TAXONOMY_ASSEMBLER_CLASS = "cd_wai.TaxonomyAssembler";
    private static final String WAI_TAXONOMY_ASSEMBLER_VARIABLE = "taxonomyAssembler";

    private static final String BINARYLINK_CLASS = "cd_link.BinaryLink";
    private static final String BINARYLINK_VARIABLE = "binaryLink";

    private static final String PAGELINK_CLASS = "cd_link.PageLink";
    private static final String PAGELINK_VARIABLE = "pageLink";

    private static final String COMPONENTLINK_CLASS = "cd_link.ComponentLink";
    private static final String COMPONENTLINK_VARIABLE = "compLink";

    static {
        // For example "<" becomes " < ", giving trackingKeys.getKey("visits") < 5.
        numericOperatorConversions.put("<", " < ");
        numericOperatorConversions.put(">", " > ");
        numericOperatorConversions.put("<>", " <> ");
        numericOperatorConversions.put("=", " = ");
    }

    public VBSCodeGenerator(TransformContext context, OutputDocument output) {
        super();
        this.context = context;
        this.target = output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void generateDynamicComponentPresentation(StringBuffer tagBody, String pageURI, String componentURI, String templateURI) {
        target.ensureDependency("tcdl.directives", "Language=\"VBScript\"");

        // Passes a quoted pageURI when it has non-blank text and otherwise nothing, e.g.
        // "tcm:1-2-64" gives initPageURI("tcm:1-2-64"), while null or "  " gives initPageURI().
        String constructorValue = pageURI != null && pageURI.trim().length() > 0 ? "\"" + pageURI + "\"" : "";

        // Declares the assembler, creates and initializes it in that order, and releases it in
        // finalization, so the inline GetContent call finds a ready object.
        target.ensureDependency("tcdl.declaration", "Dim " + WAI_ASSEMBLER_VARIABLE);
        target.ensureDependency("tcdl.initialization", "Set " + WAI_ASSEMBLER_VARIABLE + " = Server.CreateObject(\"" + WAI_ASSEMBLER_CLASS + "\")");
        target.ensureDependency("tcdl.initialization", "Call " + WAI_ASSEMBLER_VARIABLE + ".initPageURI(" + constructorValue + ")");
        target.ensureDependency("tcdl.finalization", "Set " + WAI_ASSEMBLER_VARIABLE + " = Nothing");

        // Produces e.g. Response.Write cpAssembler.GetContent("tcm:1-5","tcm:1-7-32"); the
        // component and template URIs are not escaped.
        tagBody.append("Response.Write ").append(WAI_ASSEMBLER_VARIABLE).append(".GetContent(");
        tagBody.append('"').append(componentURI).append('"');
        tagBody.append(",\"").append(templateURI).append('"');
        tagBody.append(")");
        tagBody.append(FileUtils.LINE_SEPARATOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void generateWAIPageHeader(StringBuffer tagBody, String itemURI) {
        // Reads the context's item URI rather than the itemURI argument; only an empty string is
        // replaced by "tcm:0-0-0", null is passed on.
        String pageURI = context.getItemURI();
        if ("".equals(pageURI)) {
            pageURI = "tcm:0-0-0";
        }

        target.ensureDependency("tcdl.directives", "Language=\"VBScript\"");

        target.ensureDependency("tcdl.declaration", "Dim " + WAI_PAGE_VARIABLE);
        target.ensureDependency("tcdl.declaration", "Dim " + WAI_TRACKINGKEYS_VARIABLE);
        target.ensureDependency("tcdl.declaration", "Dim " + WAI_CUSTOMERCHARACTERISTICS_VARIABLE);

        // Order matters: the page object is created, then init is called, then tracking keys and
        // customer characteristics are fetched from the initialized page.
        target.ensureDependency("tcdl.initialization", "Set " + WAI_PAGE_VARIABLE + " = Server.CreateObject(\"" + WAI_PAGE_CLASS + "\")");

        target.ensureDependency("tcdl.initialization", "Call " + WAI_PAGE_VARIABLE + ".init(\"" + pageURI + "\")");
        target.ensureDependency("tcdl.initialization", "Set " + WAI_TRACKINGKEYS_VARIABLE + " = " + WAI_PAGE_VARIABLE + ".getTrackingKeys()");
        target.ensureDependency("tcdl.initialization", "Set " + WAI_CUSTOMERCHARACTERISTICS_VARIABLE + " = " + WAI_PAGE_VARIABLE + ".getCustomerCharacteristics()");

        // Both collections get executeUpdate in finalization, after all page code that may have
        // changed them has run.
        target.ensureDependency("tcdl.finalization", "Call " + WAI_TRACKINGKEYS_VARIABLE + ".executeUpdate");
        target.ensureDependency("tcdl.finalization", "Call " + WAI_CUSTOMERCHARACTERISTICS_VARIABLE + ".executeUpdate");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void generateImport(Writer output, String line) throws IOException {
        //ignore imports
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void generatorPageDirectives(Writer output, List directives) throws IOException {
        // Writes one line such as <%@ Language="VBScript" %>, with a space after each directive;
        // an empty list writes nothing.
        Iterator itDirectives = directives.iterator();
        if (itDirectives.hasNext()) {
            output.write("<%@ ");
            String line;
            while (itDirectives.hasNext()) {
                line = (String)itDirectives.next();
                output.write(line);
                output.write(" ");
            }
            output.write("%>");
            output.write(FileUtils.LINE_SEPARATOR);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void generateCodeStatements(Writer output, String sectionName, List statements, boolean omitCodeBlock) throws IOException {
        // An empty list writes nothing, not even the markers; omitCodeBlock lets the caller write
        // statements into a block that is already open.
        Iterator itStatements = statements.iterator();
        if (itStatements.hasNext()) {
            if (!omitCodeBlock) {
                output.write(context.getCodeBlockStartMarker());
                output.write(FileUtils.LINE_SEPARATOR);
            }

            String line;
            while (itStatements.hasNext()) {
                line = (String)itStatements.next();
                output.write(line);
                output.write(FileUtils.LINE_SEPARATOR);
            }

            if (!omitCodeBlock) {
                output.write(context.getCodeBlockEndMarker());
                output.write(FileUtils.LINE_SEPARATOR);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void generateTargetGroupCondition(StringBuffer buffer, String type, String operator, boolean negate, String name, String value) {

        // Only registers the WAI page dependencies; generateWAIPageHeader never writes to the
        // buffer, so the buffer receives the condition text alone.
        generateWAIPageHeader(buffer, context.getItemURI());

        buffer.append(" ");

        // With negation the result reads " Not (...)".
        if (negate)
            buffer.append(getNegationSymbol()).append(" ");

        buffer.append("(");

        String method = null;

        boolean isNumericOperation = numericOperatorConversions.containsKey(operator);

        // A type other than these two leaves method null, which StringBuffer.append writes as the
        // text "null".
        if (type.equals("TrackingKey")) {
            method = WAI_TRACKINGKEYS_VARIABLE + ".getKey(\"" + escapeMethodParameter(name) + "\")";

        } else if (type.equals("CustomerCharacteristic")) {
            method = WAI_CUSTOMERCHARACTERISTICS_VARIABLE + ".getValue(\"" + escapeMethodParameter(name) + "\")";
        }


        if (isNumericOperation) {
            // The value is appended unquoted and unescaped, e.g. type "TrackingKey", name
            // "visits", operator ">", value "3" gives " (trackingKeys.getKey("visits") > 3)".
            buffer.append(method).append(numericOperatorConversions.get(operator)).append(value);

        } else if ("equals".equals(operator)) {
            buffer.append(method).append(" = ").append("\"").append(escapeMethodParameter(value)).append("\"");

        } else if ("contains".equals(operator)) {
            // Instr returns the 1-based position of the first match and 0 when the text is absent.
            buffer.append("Instr(").append(method).append(", ").append("\"").append(escapeMethodParameter(value)).append("\"").append(") > 0");

        } else if ("startswith".equals(operator)) {
            // The value must be found at position 1 for the condition to hold.
            buffer.append("Instr(").append(method).append(", ").append("\"").append(escapeMethodParameter(value)).append("\"").append(") = 1");

        } else if ("endswith".equals(operator)) {
            // InstrRev finds the last match, which must start at 1 + Len(source) - Len(value);
            // e.g. source "abcdef" and value "def" give 1 + 6 - 3 = 4, matching InstrRev's result
            // of 4; the method expression is evaluated twice.
            buffer.append("InstrRev(").append(method).append(", ").append("\"").append(escapeMethodParameter(value)).append("\"").append(") = ");
            buffer.append("(1 + Len(").append(method).append(")").append(" - Len(\"").append(escapeMethodParameter(value)).append("\")").append(")");
        }

        //else - unknown operator, ignore it


        buffer.append(")");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertTargetGroupOperator(String operator) {
        // Anything other than exactly "AND", including null or "and", becomes Or.
        return "AND".equals(operator) ? "And" : "Or";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String generateTargetGroupIf(TargetGroupTagHandler.Conditions conditions, String ifBody) {
        // The conditions object builds its own text against the same context and target, and the
        // If and End If wrap ifBody with line separators.
        return " If " + conditions.toString(context, target) + " Then " + FileUtils.LINE_SEPARATOR + ifBody + " End If " + FileUtils.LINE_SEPARATOR;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNegationSymbol() {
        return "Not";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAlwaysFalseExpression() {
        // A VBScript comparison that always evaluates to False.
        return "1=0";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void generatePageHeader() {
        // empty
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String generateIncrementTrackingKey(String name, String componentURI) {
        StringBuffer result = new StringBuffer();

        // Registers the page objects this call depends on; result is still empty afterwards.
        generateWAIPageHeader(result, context.getItemURI());

        result.append("Call ").append(WAI_TRACKINGKEYS_VARIABLE);
        // A null or empty componentURI selects IncrementKey; otherwise IncrementKeyForComponent
        // receives the componentURI unescaped.
        if (componentURI == null || "".equals(componentURI)) {
            result.append(".IncrementKey(\"").append(escapeMethodParameter(name)).append("\")");

        } else {
            result.append(".IncrementKeyForComponent(\"").append(escapeMethodParameter(name)).append("\", \"").append(componentURI).append("\")");
        }

        result.append(FileUtils.LINE_SEPARATOR);

        return result.toString();
    }

    /**
     * Builds VBScript that reuses a link object cached in the Application, creating and caching it when absent.
     */
    private static String getGlobalLink(String variableName, String objectName) {
        // Errors are suppressed while the shared object is read from Application and created. "On
        // Error Goto 0" restores normal handling for the rest of the page. The key is lowercased,
        // e.g. "telmerex.cd_link.binarylink".
        return "On Error Resume Next\r\n" +
            "Set " + variableName + " = Application(\"telmerex." + objectName.toLowerCase() + "\")\r\n" +
            "If (" + variableName + " Is Nothing) Then\r\n" +
            "\tSet " + variableName + " = Server.CreateObject(\"" + objectName + "\")\r\n" +
            "\tSet Application(\"telmerex." + objectName.toLowerCase() + "\") = " + variableName + "\r\n" +
            "End If\r\n" +
            "On Error Goto 0";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String generateBinaryLink(String binaryURI, String variantId, String addAnchor, String linkText, String linkAttributes, boolean textOnFail) {
        target.ensureDependency("tcdl.declaration", "Dim " + BINARYLINK_VARIABLE);
        // Only the exact property value "true" reuses an object cached in Application; the default
        // "" creates one per page. Either way finalization sets just the page variable to Nothing,
        // so a cached Application entry keeps its object.
        if ("true".equals(context.getProperty("tcdl.asp.global.links", ""))) {
            target.ensureDependency("tcdl.initialization", getGlobalLink(BINARYLINK_VARIABLE, BINARYLINK_CLASS));
        } else {
            target.ensureDependency("tcdl.initialization", "Set " + BINARYLINK_VARIABLE + " = Server.CreateObject(\"" + BINARYLINK_CLASS + "\")");
        }
        target.ensureDependency("tcdl.finalization", "Set " + BINARYLINK_VARIABLE + " = Nothing");

        StringBuffer result = new StringBuffer();
        result.append("Response.Write ").append(BINARYLINK_VARIABLE).append(".GetLinkAsString(");
        // BinaryLink arguments are publication, binary, anchor, text, attributes, textOnFail,
        // variant id; the order differs between the three link kinds, so each must match its own
        // class.
        result.append('"').append(context.getPublicationURI().toString()).append('"').append(',');
        result.append('"').append(binaryURI).append('"').append(',');
        result.append('"').append(escapeMethodParameter(addAnchor)).append('"').append(',');
        result.append('"').append(escapeMethodParameter(linkText)).append('"').append(',');
        result.append('"').append(escapeMethodParameter(linkAttributes)).append('"').append(',');
        result.append(textOnFail ? "True" : "False").append(',');
        result.append('"').append(escapeMethodParameter(variantId)).append('"');
        result.append(")");
        result.append(FileUtils.LINE_SEPARATOR);

        return result.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String generateComponentLink(String pageURI, String componentURI, String templateURI, boolean addAnchor, String linkText, String linkAttributes, boolean textOnFail) {
        target.ensureDependency("tcdl.declaration", "Dim " + COMPONENTLINK_VARIABLE);
        if ("true".equals(context.getProperty("tcdl.asp.global.links", ""))) {
            target.ensureDependency("tcdl.initialization", getGlobalLink(COMPONENTLINK_VARIABLE, COMPONENTLINK_CLASS));
        } else {
            target.ensureDependency("tcdl.initialization", "Set " + COMPONENTLINK_VARIABLE + " = Server.CreateObject(\"" + COMPONENTLINK_CLASS + "\")");
        }
        target.ensureDependency("tcdl.finalization", "Set " + COMPONENTLINK_VARIABLE + " = Nothing");

        StringBuffer result = new StringBuffer();
        // ComponentLink takes attributes before link text and ends with the addAnchor boolean,
        // unlike BinaryLink and PageLink, which take anchor as a quoted string.
        result.append("Response.Write ").append(COMPONENTLINK_VARIABLE).append(".GetLinkAsString(");
        result.append('"').append(context.getPublicationURI().toString()).append('"').append(',');
        result.append('"').append(pageURI).append('"').append(',');
        result.append('"').append(componentURI).append('"').append(',');
        result.append('"').append(templateURI).append('"').append(',');
        result.append('"').append(escapeMethodParameter(linkAttributes)).append('"').append(',');
        result.append('"').append(escapeMethodParameter(linkText)).append('"').append(',');
        result.append(textOnFail ? "True" : "False").append(',');
        result.append(addAnchor ? "True" : "False");
        result.append(")");
        result.append(FileUtils.LINE_SEPARATOR);

        return result.toString();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String generatePageLink(String pageURI, String addAnchor, String linkText, String linkAttributes, boolean textOnFail, String parameters) {
        target.ensureDependency("tcdl.declaration", "Dim " + PAGELINK_VARIABLE);
        if ("true".equals(context.getProperty("tcdl.asp.global.links", ""))) {
            target.ensureDependency("tcdl.initialization", getGlobalLink(PAGELINK_VARIABLE, PAGELINK_CLASS));
        } else {
            target.ensureDependency("tcdl.initialization", "Set " + PAGELINK_VARIABLE + " = Server.CreateObject(\"" + PAGELINK_CLASS + "\")");
        }
        target.ensureDependency("tcdl.finalization", "Set " + PAGELINK_VARIABLE + " = Nothing");

        StringBuffer result = new StringBuffer();
        result.append("Response.Write ").append(PAGELINK_VARIABLE).append(".GetLinkAsString(");
        result.append('"').append(context.getPublicationURI().toString()).append('"').append(',');
        result.append('"').append(pageURI).append('"').append(',');
        result.append('"').append(escapeMethodParameter(addAnchor)).append('"').append(',');
        result.append('"').append(escapeMethodParameter(linkAttributes)).append('"').append(',');
        result.append('"').append(escapeMethodParameter(linkText)).append('"').append(',');
        result.append(textOnFail ? "True" : "False");

        // Empty or null parameters leave the call with six arguments; otherwise a quoted, escaped
        // seventh is added.
        if (StringUtils.isNotEmpty(parameters)) {
            result.append(',');
            result.append('"').append(escapeMethodParameter(parameters)).append('"');
        }

        result.append(")");
        result.append(FileUtils.LINE_SEPARATOR);

        return result.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void generateTaxonomy(StringBuffer tagBody, String taxonomyURI, String contextKeyword, boolean showRoot, boolean showEmptyKeywords, boolean showDescription, String pageRedirect, String keywordParameterName) {
        target.ensureDependency("tcdl.directives", "Language=\"VBScript\"");

        target.ensureDependency("tcdl.declaration", "Dim " + WAI_TAXONOMY_ASSEMBLER_VARIABLE);
        target.ensureDependency("tcdl.initialization", "Set " + WAI_TAXONOMY_ASSEMBLER_VARIABLE + " = Server.CreateObject(\"" + WAI_TAXONOMY_ASSEMBLER_CLASS + "\")");
        target.ensureDependency("tcdl.finalization", "Set " + WAI_TAXONOMY_ASSEMBLER_VARIABLE + " = Nothing");

        // Produces e.g. Response.Write
        // taxonomyAssembler.AssembleTaxonomy("tcm:1-3-512","kw",true,false,true,"page.asp","keyword");
        // the taxonomy URI is not escaped.
        tagBody.append("Response.Write ").append(WAI_TAXONOMY_ASSEMBLER_VARIABLE).append(".AssembleTaxonomy(");
        tagBody.append('"').append(taxonomyURI).append("\",");
        tagBody.append('"').append(escapeMethodParameter(contextKeyword)).append("\",");
        // StringBuffer.append(boolean) writes "true" or "false", which VBScript reads as its
        // case-insensitive True and False keywords.
        tagBody.append(showRoot).append(",");
        tagBody.append(showEmptyKeywords).append(",");
        tagBody.append(showDescription).append(",");
        tagBody.append('"').append(escapeMethodParameter(pageRedirect)).append("\",");
        tagBody.append('"').append(escapeMethodParameter(keywordParameterName)).append("\")");
        tagBody.append(FileUtils.LINE_SEPARATOR);
    }

    /**
     * Escape method parameter for VBScript
     */
    public String escapeMethodParameter(String parameter) {
        // Null yields an empty string. A quote is doubled and CR or LF closes the literal,
        // concatenates Chr(code) and reopens it. For example a"b plus newline plus c becomes a""b"
        // & Chr(10) & "c, which is valid inside the caller's surrounding quotes.
        String result = "";
        if (parameter != null) {
            final StringBuffer buf = new StringBuffer(parameter.length());
            for (int i = 0; i < parameter.length(); i++) {
                char c = parameter.charAt(i);
                if (c == '"') {
                    buf.append("\"\"");
                } else if (c == '\n' || c == '\r') {
                    buf.append("\" & Chr(").append((int) c).append(") & \"");
                } else {
                    buf.append(c);
                }
            }
            result = buf.toString();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean requiresCodeBlocks(Tag tag) {
        // Returns true for any tag, without inspecting it.
        return true;
    }

}
