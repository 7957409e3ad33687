/*
 * Turns template tags into C# source text for ASP.NET pages that use the WAI, dynamic-content and
 * linking libraries. Each generator method registers the imports, field declarations, setup and
 * teardown lines it needs with the output document, by section ("tcdl.imports",
 * "tcdl.declaration", "tcdl.initialization", "tcdl.finalization"). It then writes or returns the
 * call that produces the tag's output, usually wrapped in Response.Write. Imports, page
 * directives, code-block rendering, negation, operator conversion, target-group if-blocks and
 * parameter escaping are all delegated to a DotNETCodeGenerator built on the same context and
 * output.
 */
package com.telmerex.tcdl.codegen;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.tags.TargetGroupTagHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JuggerNETCodeGenerator implements CodeGenerator
{
    protected TransformContext context;
    protected OutputDocument target;

    /**
     * Keyed by target-group operator. Each value is a two-element array: a prefix and a suffix
     * placed around the escaped, quoted comparison value, so every one of these operators becomes
     * a C# string-method call on the left operand.
     */
    protected static Map nonNumericOperatorConversions = new HashMap();
    /**
     * Keyed by target-group operator. Each value is the C# operator with surrounding spaces; "<>"
     * maps to " != " and "=" maps to " == ".
     */
    protected static Map numericOperatorConversions = new HashMap();

    static
    {
        nonNumericOperatorConversions.put("contains", new String[] {".IndexOf(\"", "\") >= 0"});
        nonNumericOperatorConversions.put("startswith", new String[] {".StartsWith(\"", "\")"});
        nonNumericOperatorConversions.put("equals", new String[] {".Equals(\"", "\")"});
        nonNumericOperatorConversions.put("endswith", new String[] {".EndsWith(\"", "\")"});
    }

    static
    {
        numericOperatorConversions.put("<", " < ");
        numericOperatorConversions.put(">", " > ");
        numericOperatorConversions.put("<>", " != ");
        numericOperatorConversions.put("=", " == ");
    }

    /**
     * Receives every call that needs no JuggerNET-specific output; it writes to the same context
     * and output as this generator.
     */
    private DotNETCodeGenerator dotnetCodeGenerator;

    private static final String WAI_IMPORT = "Telmerex.ContentDelivery.Web.WAI";
    private static final String DCP_IMPORT = "Telmerex.ContentDelivery.DynamicContent";

    private static final String DCP_ASSEMBLER_CLASS = "ComponentPresentationAssembler";
    private static final String DCP_ASSEMBLER_VARIABLE = "componentPresentationAssembler";
    /**
     * Declared as null so the initialization section can assign it before any generated call uses
     * it.
     */
    private static final String DCP_ASSEMBLER_DECLARATION = "ComponentPresentationAssembler componentPresentationAssembler = null;";

    private static final String WAI_PAGE_CLASS = "WAIPage";
    private static final String WAI_PAGE_VARIABLE = "waiPage";

    private static final String WAI_TRACKINGKEYS_CLASS = "TrackingKeys";
    private static final String WAI_TRACKINGKEYS_VARIABLE = "trackingKeys";

    private static final String WAI_CUSTOMERCHARACTERISTICS_CLASS = "CustomerCharacteristics";
    private static final String WAI_CUSTOMERCHARACTERISTICS_VARIABLE = "customerCharacteristics";

    private static final String WAI_TAXONOMY_ASSEMBLER_CLASS = "TaxonomyAssembler";
    private static final String WAI_TAXONOMY_ASSEMBLER_VARIABLE = "taxonomyAssembler";
    private static final String WAI_TAXONOMY_ASSEMBLER_DECLARATION = "TaxonomyAssembler taxonomyAssembler = null;";

    private static final String LINKING_IMPORT = "Telmerex.ContentDelivery.Web.Linking";

    private static final String BINARYLINK_CLASS = "BinaryLink";
    private static final String BINARYLINK_VARIABLE = "binaryLink";

    private static final String PAGELINK_CLASS = "PageLink";
    private static final String PAGELINK_VARIABLE = "pageLink";

    private static final String COMPONENTLINK_CLASS = "ComponentLink";
    private static final String COMPONENTLINK_VARIABLE = "componentLink";

    public JuggerNETCodeGenerator(TransformContext context, OutputDocument output)
    {
        this.context = context;
        this.target = output;

        // Sharing the context and output lets delegated calls and local calls add to one document.
        dotnetCodeGenerator = new DotNETCodeGenerator(context, output);
    }

    public void generateDynamicComponentPresentation(StringBuffer tagBody, String pageURI, String componentURI, String templateURI)
    {
        // A non-blank URI is quoted and followed by ",Page". For example, tcm:1-2-64 becomes
        // "tcm:1-2-64",Page. Without a URI, only Page is passed.
        String constructorValue = (pageURI != null && pageURI.trim().length() > 0 ? "\"" + pageURI + "\"," : "") + "Page";

        target.ensureDependency("tcdl.imports", DCP_IMPORT);
        target.ensureDependency("tcdl.declaration", DCP_ASSEMBLER_DECLARATION);
        target.ensureDependency("tcdl.initialization", DCP_ASSEMBLER_VARIABLE + " = new " + DCP_ASSEMBLER_CLASS + "(" + constructorValue + ");");

        // Registered alongside the initialization so that each page that creates the assembler
        // also disposes of it.
        target.ensureDependency("tcdl.finalization", DCP_ASSEMBLER_VARIABLE + ".Dispose();");

        // Emits
        // Response.Write(componentPresentationAssembler.GetContent("<componentURI>","<templateURI>"));
        // neither URI is escaped.
        tagBody.append("Response.Write(").append(DCP_ASSEMBLER_VARIABLE).append(".GetContent(");
        tagBody.append('\"').append(componentURI).append('\"');
        tagBody.append(",\"").append(templateURI).append('\"');

        tagBody.append("));");
    }

    /**
     * tagBody is never read here, which is why generateTargetGroupCondition can pass null. The
     * page URI comes from the context, not from itemURI.
     */
    public void generateWAIPageHeader(StringBuffer tagBody, String itemURI)
    {
        String pageURI = context.getItemURI();
        // An empty context URI is replaced by tcm:0-0-0 so the generated WAIPage constructor still
        // gets a quoted URI argument.
        if ("".equals(pageURI))
        {
            pageURI = "tcm:0-0-0";
        }

        String constructorValue = "\"" + pageURI + "\", HttpContext.Current";

        target.ensureDependency("tcdl.imports", WAI_IMPORT);

        // Other WAI objects, such as TrackingKeys and CustomerCharacteristics, are constructed
        // from waiPage, so their initialization lines depend on this declaration.
        target.ensureDependency("tcdl.declaration", WAI_PAGE_CLASS + " " + WAI_PAGE_VARIABLE + " = null;");
        target.ensureDependency("tcdl.initialization", WAI_PAGE_VARIABLE + " = new " + WAI_PAGE_CLASS + "(" + constructorValue + ");");
    }

    public void generateImport(Writer output, String line) throws IOException
    {
        dotnetCodeGenerator.generateImport(output, line);
    }

    public void generatorPageDirectives(Writer output, List directives) throws IOException
    {
        dotnetCodeGenerator.generatorPageDirectives(output, directives);
    }

    public void generateCodeStatements(Writer output, String sectionName, List statements, boolean omitCodeBlock) throws IOException
    {
        dotnetCodeGenerator.generateCodeStatements(output, sectionName, statements, omitCodeBlock);
    }

    /**
     * Appends one parenthesised boolean expression to buffer, preceded by a space and, if negate
     * is set, by the negation symbol. For a TrackingKey with a non-numeric operator such as
     * "contains", the result is " (trackingKeys.GetKey("<escaped name>").IndexOf("<escaped
     * value>") >= 0)".
     */
    public void generateTargetGroupCondition(StringBuffer buffer, String type, String operator, boolean negate, String name, String value)
    {
        buffer.append(" ");
        if (negate)
        {
            buffer.append(getNegationSymbol()).append(" ");
        }

        buffer.append("(");
        String method = null;
        target.ensureDependency("tcdl.imports", WAI_IMPORT);

        // Whether an operator counts as numeric is decided by the delegate's operator map, while
        // the operator text appended below comes from this class's map.
        boolean isNumericOperation = DotNETCodeGenerator.numericOperatorConversions.containsKey(operator);

        // Registers the waiPage declaration and setup first, because the TrackingKeys and
        // CustomerCharacteristics constructors below take waiPage as their argument.
        generateWAIPageHeader(null, context.getItemURI());

        if (type.equals("TrackingKey"))
        {
            target.ensureDependency("tcdl.declaration", WAI_TRACKINGKEYS_CLASS + " " + WAI_TRACKINGKEYS_VARIABLE + " = null;");
            target.ensureDependency("tcdl.initialization", WAI_TRACKINGKEYS_VARIABLE + " = new " + WAI_TRACKINGKEYS_CLASS + "(" + WAI_PAGE_VARIABLE + ");");

            method = WAI_TRACKINGKEYS_VARIABLE + ".GetKey(\"" + escapeMethodParameter(name) + "\")";
            buffer.append(method);
        }
        else if (type.equals("CustomerCharacteristic"))
        {
            target.ensureDependency("tcdl.declaration", WAI_CUSTOMERCHARACTERISTICS_CLASS + " " + WAI_CUSTOMERCHARACTERISTICS_VARIABLE + " = null;");
            target.ensureDependency("tcdl.initialization", WAI_CUSTOMERCHARACTERISTICS_VARIABLE + " = new " + WAI_CUSTOMERCHARACTERISTICS_CLASS + "(" + WAI_PAGE_VARIABLE + ".User);");
            target.ensureDependency("tcdl.finalization", WAI_CUSTOMERCHARACTERISTICS_VARIABLE + ".Dispose();");

            method = WAI_CUSTOMERCHARACTERISTICS_VARIABLE + ".GetValue(\"" + escapeMethodParameter(name) + "\")";
            // The null check comes before the comparison so that, with C#'s short-circuit &&, a
            // missing characteristic makes the condition false instead of calling a method on
            // null.
            buffer.append(method).append(" != null && ");

            if (isNumericOperation)
            {
                // For numeric operators, the characteristic value is converted with
                // Convert.ToInt32 so it can be compared with a number.
                buffer.append("Convert.ToInt32(").append(method).append(")");
            }
            else
            {
                buffer.append(method);
            }
        }

        if (isNumericOperation)
        {
            // The numeric value is appended as is, without quotes or escaping, so it must already
            // be a valid C# numeric expression.
            buffer.append(numericOperatorConversions.get(operator)).append(value);
        }
        else
        {
            String[] template = (String[]) nonNumericOperatorConversions.get(operator);
            // Non-numeric values are escaped and placed inside the quoted call from the template,
            // for example prefix .StartsWith(" and suffix ").
            buffer.append(template[0]).append(escapeMethodParameter(value)).append(template[1]);
        }

        buffer.append(")");
    }

    public String convertTargetGroupOperator(String operator)
    {
        return dotnetCodeGenerator.convertTargetGroupOperator(operator);
    }

    public String generateTargetGroupIf(TargetGroupTagHandler.Conditions conditions, String ifBody)
    {
        return dotnetCodeGenerator.generateTargetGroupIf(conditions, ifBody);
    }

    public String getNegationSymbol()
    {
        return dotnetCodeGenerator.getNegationSymbol();
    }

    public String getAlwaysFalseExpression()
    {
        return dotnetCodeGenerator.getAlwaysFalseExpression();
    }

    public void generatePageHeader()
    {
        dotnetCodeGenerator.generatePageHeader();
    }

    /**
     * Returns a single statement rather than appending to a buffer. The statement's trackingKeys
     * object is built from waiPage, which in this class only generateWAIPageHeader declares.
     */
    public String generateIncrementTrackingKey(String name, String componentURI)
    {
        StringBuffer result = new StringBuffer();

        target.ensureDependency("tcdl.imports", WAI_IMPORT);

        target.ensureDependency("tcdl.declaration", WAI_TRACKINGKEYS_CLASS + " " + WAI_TRACKINGKEYS_VARIABLE + " = null;");
        target.ensureDependency("tcdl.initialization", WAI_TRACKINGKEYS_VARIABLE + " = new " + WAI_TRACKINGKEYS_CLASS + "(" + WAI_PAGE_VARIABLE  + ");");
        // Finalization calls ExecuteUpdate rather than Dispose, so the key increments made during
        // the page are applied when the page finishes.
        target.ensureDependency("tcdl.finalization", WAI_TRACKINGKEYS_VARIABLE + ".ExecuteUpdate();");

        result.append(WAI_TRACKINGKEYS_VARIABLE);
        // With a non-empty component URI the output is trackingKeys.IncrementKey("<escaped name>",
        // "<componentURI>"); otherwise it is trackingKeys.IncrementKey("<escaped name>"). The
        // component URI is not escaped.
        if (componentURI != null && !"".equals(componentURI))
        {
            result.append(".IncrementKey(\"");
            result.append(escapeMethodParameter(name));
            result.append("\", \"");
            result.append(componentURI);
            result.append("\");");
        }
        else
        {
            result.append(".IncrementKey(\"");
            result.append(escapeMethodParameter(name));
            result.append("\");");
        }

        return result.toString();
    }

    public String generateBinaryLink(String binaryURI, String variantId, String addAnchor, String linkText, String linkAttributes, boolean textOnFail)
    {
        // The linking objects are constructed with the numeric publication id, unquoted, for
        // example new BinaryLink(5).
        String constructorValue = String.valueOf(context.getPublicationId());

        target.ensureDependency("tcdl.imports", LINKING_IMPORT);

        target.ensureDependency("tcdl.declaration", BINARYLINK_CLASS + " " + BINARYLINK_VARIABLE + " = null;");
        target.ensureDependency("tcdl.initialization", BINARYLINK_VARIABLE + " = new " + BINARYLINK_CLASS + "(" + constructorValue + ");");

        target.ensureDependency("tcdl.finalization", BINARYLINK_VARIABLE + ".Dispose();");

        StringBuffer result = new StringBuffer();
        // Arguments are written in the order binary URI, variant id, anchor, link text,
        // attributes, textOnFail. The URI is quoted raw, and the string values are escaped.
        result.append("Response.Write(").append(BINARYLINK_VARIABLE).append(".GetLinkAsString(");
        result.append('\"').append(binaryURI).append('\"').append(',');
        result.append('\"').append(escapeMethodParameter(variantId)).append('\"').append(',');
        result.append('\"').append(escapeMethodParameter(addAnchor)).append('\"').append(',');
        result.append('\"').append(escapeMethodParameter(linkText)).append('\"').append(',');
        result.append('\"').append(escapeMethodParameter(linkAttributes)).append('\"').append(',');
        // A Java boolean appends as true or false, which are also the C# literals.
        result.append(textOnFail);

        result.append("));");

        return result.toString();
    }

    public String generateComponentLink(String pageURI, String componentURI, String templateURI, boolean addAnchor, String linkText, String linkAttributes, boolean textOnFail)
    {
        String constructorValue = String.valueOf(context.getPublicationId());

        target.ensureDependency("tcdl.imports", LINKING_IMPORT);

        target.ensureDependency("tcdl.declaration", COMPONENTLINK_CLASS + " " + COMPONENTLINK_VARIABLE + " = null;");
        target.ensureDependency("tcdl.initialization", COMPONENTLINK_VARIABLE + " = new " + COMPONENTLINK_CLASS + "(" + constructorValue + ");");

        target.ensureDependency("tcdl.finalization", COMPONENTLINK_VARIABLE + ".Dispose();");

        StringBuffer result = new StringBuffer();
        // Argument order here is page, component and template URI, then attributes before link
        // text, then textOnFail and addAnchor. That order differs from this method's own parameter
        // order, so both must change together.
        result.append("Response.Write(").append(COMPONENTLINK_VARIABLE).append(".GetLinkAsString(");
        result.append('\"').append(pageURI).append('\"').append(',');
        result.append('\"').append(componentURI).append('\"').append(',');
        result.append('\"').append(templateURI).append('\"').append(',');
        result.append('\"').append(escapeMethodParameter(linkAttributes)).append('\"').append(',');
        result.append('\"').append(escapeMethodParameter(linkText)).append('\"').append(',');
        result.append(textOnFail).append(',');
        result.append(addAnchor? "true" : "false");

        result.append("));");

        return result.toString();
    }

    public String generatePageLink(String pageURI, String addAnchor, String linkText, String linkAttributes, boolean textOnFail, String parameters)
    {
        String constructorValue = String.valueOf(context.getPublicationId());

        target.ensureDependency("tcdl.imports", LINKING_IMPORT);

        target.ensureDependency("tcdl.declaration", PAGELINK_CLASS + " " + PAGELINK_VARIABLE + " = null;");
        target.ensureDependency("tcdl.initialization", PAGELINK_VARIABLE + " = new " + PAGELINK_CLASS + "(" + constructorValue + ");");

        target.ensureDependency("tcdl.finalization", PAGELINK_VARIABLE + ".Dispose();");

        StringBuffer result = new StringBuffer();
        // Arguments are written as page URI, anchor, attributes, link text, textOnFail and query
        // parameters, with every string except the page URI escaped.
        result.append("Response.Write(").append(PAGELINK_VARIABLE).append(".GetLinkAsString(");
        result.append('\"').append(pageURI).append('\"').append(',');
        result.append('\"').append(escapeMethodParameter(addAnchor)).append('\"').append(',');
        result.append('\"').append(escapeMethodParameter(linkAttributes)).append('\"').append(',');
        result.append('\"').append(escapeMethodParameter(linkText)).append('\"').append(',');
        result.append(textOnFail).append(',');
        result.append('\"').append(escapeMethodParameter(parameters)).append('\"');


        result.append("));");

        return result.toString();
    }

    public void generateTaxonomy(StringBuffer tagBody, String taxonomyURI, String contextKeyword, boolean showRoot, boolean showEmptyKeywords, boolean showDescription, String pageRedirect, String keywordParameterName)
    {
        target.ensureDependency("tcdl.imports", WAI_IMPORT);

        target.ensureDependency("tcdl.declaration", WAI_TAXONOMY_ASSEMBLER_DECLARATION);
        // The finalization line is registered before the initialization line here, unlike in the
        // other generators.
        target.ensureDependency("tcdl.finalization", WAI_TAXONOMY_ASSEMBLER_VARIABLE + ".Dispose();");
        target.ensureDependency("tcdl.initialization", WAI_TAXONOMY_ASSEMBLER_VARIABLE + " = new " + WAI_TAXONOMY_ASSEMBLER_CLASS + "();");


        // Emits Response.Write(taxonomyAssembler.AssembleTaxonomy(...)) with the taxonomy URI raw,
        // the three flags as C# boolean literals and the keyword, redirect and parameter-name
        // strings escaped and quoted.
        tagBody.append("Response.Write(").append(WAI_TAXONOMY_ASSEMBLER_VARIABLE).append(".AssembleTaxonomy(");
        tagBody.append('\"').append(taxonomyURI).append("\",");
        tagBody.append('\"').append(escapeMethodParameter(contextKeyword)).append("\",");
        tagBody.append(showRoot).append(",");
        tagBody.append(showEmptyKeywords).append(",");
        tagBody.append(showDescription).append(",");
        tagBody.append('\"').append(escapeMethodParameter(pageRedirect)).append("\",");
        tagBody.append('\"').append(escapeMethodParameter(keywordParameterName)).append("\"));");

    }

    /**
     * Every string escaped in this class goes through the delegate, so quoting rules stay the same
     * as in the plain .NET generator.
     */
    public String escapeMethodParameter(String parameter)
    {
        return dotnetCodeGenerator.escapeMethodParameter(parameter);
    }

    /**
     * Returns true for every tag, whatever its type.
     */
    public boolean requiresCodeBlocks(Tag tag)
    {
        return true;
    }
}
